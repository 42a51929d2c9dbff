package com.teldefen.mdimobilelib.views.simpledropdown;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.teldefen.mdimobilelib.R;
import com.teldefen.mdimobilelib.views.simplelistview.IMdiSimpleListViewDelegate;
import com.teldefen.mdimobilelib.views.simplelistview.MdiSimpleListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * MdiSimpleDropDown implements a simple dropdown list. This simple dropdown provides the means to
 * select an option from a list of possible items.
 */

public class MdiSimpleDropDown extends LinearLayout implements IMdiSimpleListViewDelegate {
    /**
     * Both arrays are kept by reference and indexed by the same position, so itemIds must be at
     * least as long as itemLabels.
     */
    private ImageButton _button = null;
    private MdiSimpleListView _listView = null;
    private IMdiSimpleDropDownDelegate _delegate = null;
    private String[] _itemLabels = null;
    private String[] _itemIds = null;
    private int _selectedItemPosition = 0;

    public MdiSimpleDropDown(Context context) {
        super(context);

    }

    public MdiSimpleDropDown(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MdiSimpleDropDown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
    }

    /**
     * We initialize the component with data passed documented in this init method
     *
     * @param itemLabels A string list with the item names to be shown
     * @param itemIds A string list with the item ids
     * @param selectedItemPosition An integer with the initially selected item
     * @param delegate An object delegate to be notified of button's related events
     */
    public void init(ArrayList<String> itemLabels, ArrayList<String> itemIds,
                     int selectedItemPosition, IMdiSimpleDropDownDelegate delegate) {

        // convert items to array
        String[] arrayLabels = new String[itemLabels.size()];
        // Each list is copied into an array of its own size, in list order; a null list throws
        // NullPointerException here.
        itemLabels.toArray(arrayLabels);
        String[] arrayItemIds = new String[itemIds.size()];
        itemIds.toArray(arrayItemIds);

        // initial with arrayed data
        init (arrayLabels, arrayItemIds, selectedItemPosition, delegate);
    }

    /**
     * We initialize the component with data passed documented in this init method
     *
     * @param itemLabels A string array with the item names to be shown
     * @param itemIds A string array with the item ids
     * @param selectedItemPosition An integer with the initially selected item
     * @param delegate An object delegate to be notified of button's related events
     */
    public void init(String[] itemLabels, String[] itemIds, int selectedItemPosition,
                     IMdiSimpleDropDownDelegate delegate) {

        // Find child Views and keep references
        _button = (ImageButton)findViewById(R.id.mdiDdButton);
        // Both children are looked up inside this layout, so init must run after inflation; a
        // missing id gives null and the calls below throw.
        _listView = (MdiSimpleListView)findViewById(R.id.mdiDdListView);

        // save delegate
        _delegate = delegate;

        // keep items data
        _itemIds = itemIds;
        _itemLabels = itemLabels;
        // The position is not range-checked here; it goes straight to the list view's
        // setSelection.
        _selectedItemPosition = selectedItemPosition;

        // init the list view
        _listView.init(_itemLabels, _itemIds, this);
        // The list view gets its data, adapter and click listener first, with this dropdown as its
        // delegate.
        _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // set the initial selected items
        setSelectedItem (_selectedItemPosition);

        // attach a handler to the button for when it gets clicked
        final MdiSimpleDropDown down = this;
        // setOnClickListener replaces any earlier listener, so calling init again leaves one
        // handler.
        _button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                down._buttonClicked();
            }
        });

        // hide the list view which is only shown when dropping out
        _listView.setVisibility(View.GONE);
    }

    public MdiSimpleListView getListView() {
        return _listView;
    }

    private void _buttonClicked() {
        _listView.setVisibility(View.VISIBLE);

        _button.setVisibility(View.GONE);

        // notify the delegate only if it implements the optional method
        try {
            // getMethod only finds public methods, including inherited ones. If the delegate has
            // no public listWillActivate(MdiSimpleDropDown), nothing happens. Exceptions thrown
            // inside it arrive wrapped in InvocationTargetException and are also dropped. A null
            // delegate throws NullPointerException, which is not caught.
            Method m = _delegate.getClass().getMethod("listWillActivate", MdiSimpleDropDown.class);
            m.invoke(_delegate, this);
        } catch (IllegalAccessException|InvocationTargetException|NoSuchMethodException e) {

        }
    }

    public void setSelectedItem(int position) {
        _listView.setSelection(position);
    }

    /**
     * Runs when a row is clicked. It hides the list, shows the button again, keeps the clicked
     * position selected and then reports to the delegate, which must be non-null.
     */
    @Override
    public void itemSelected(MdiSimpleListView listView, String itemLabel, String itemId, int position) {
        _listView.setVisibility(View.GONE);
        _button.setVisibility(View.VISIBLE);
        setSelectedItem(position);
        _delegate.itemSelected(this, itemLabel, itemId, position);
    }

    /**
     * The list view's adapter finds this public method by reflection and passes its own
     * (MdiSimpleListView, int) signature. The call is forwarded as
     * getViewForRowAtIndex(MdiSimpleDropDown, int). A null return lets the list view build its
     * default row.
     */
    public View getViewForRowAtIndex(MdiSimpleListView listView, int index) {
        View view = null;
        try {
            Method m = _delegate.getClass().getMethod("getViewForRowAtIndex", MdiSimpleDropDown.class, Integer.TYPE);
            // A non-View return throws ClassCastException, which the catch below does not handle.
            view = (View)m.invoke(_delegate, this, index);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            view = null;
        }
        return view;
    }


}
