package com.teldefen.mdimobilelib.views.simplelistview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 *  Our SimpleListView is an overriden List view with some extra functionality. The base class
 *  is documented in the official android API documentation
 */

public class MdiSimpleListView extends ListView implements AdapterView.OnItemClickListener {
    private IMdiSimpleListViewDelegate _delegate = null;
    private String[] _itemLabels = null;
    private String[] _itemIds = null;
    private ArrayAdapter<String> _adapter = null;

    public MdiSimpleListView(Context context) {
        super(context);
    }

    public MdiSimpleListView(Context context, AttributeSet attrs){
        super(context, attrs);}

    /**
     * Only this constructor sets single choice mode; views built through the other two rely on the
     * caller, as MdiSimpleDropDown does.
     */
    public MdiSimpleListView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    public void init(List<String> itemLabels, List<String> itemIds, IMdiSimpleListViewDelegate delegate) {
        // convert items to array
        String[] arrayLabels = new String[itemLabels.size()];
        itemLabels.toArray(arrayLabels);
        String[] arrayItemIds = new String[itemIds.size()];
        itemIds.toArray(arrayItemIds);

        // initialize with arrayed data
        init(arrayLabels, arrayItemIds, delegate);
    }

    /**
     * Arrays are kept by reference. getView reads _itemIds at every label position, so itemIds
     * must be at least as long as itemLabels.
     */
    public void init(String[] itemLabels, String[] itemIds, IMdiSimpleListViewDelegate delegate) {
        // keep delegate and items
        _delegate = delegate;
        _itemLabels = itemLabels;
        _itemIds = itemIds;

        _createAdapter();

        setOnItemClickListener (this);
    }

    /**
     * Handle an item click event
     */
    @Override
    public void onItemClick (AdapterView<?> parent, View v, int position, long id) {
        // Every clicked row must be a TextView with a non-null tag. A delegate-supplied row of
        // another type throws ClassCastException, and a missing tag throws NullPointerException.
        final String selectedItemText = ((TextView) v).getText().toString();
        final String selectedItemTag = ((TextView) v).getTag().toString();
        // ArrayAdapter.getItemId returns the position, so id here equals the row position.
        _delegate.itemSelected(this, selectedItemText, selectedItemTag, (int)id);

        // highlight the clicked item
        v.setBackgroundColor(0xA06DADA8);
    }

    /**
     * Private method to create the default list view adapter, using our own view creation method
     *
     */
    private void _createAdapter() {
        final MdiSimpleListView view = this;
        // The row count comes from _itemLabels.length.
        _adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, _itemLabels) {

            /**
             *
             * The base class defines a generic View creation method. We here intercept it and call
             * into a delegate method to get the view. If the delegate doesn't implement it or
             * returns no view, a default view is created and we return that
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = null;

                // Check if the delegate implements the view method.
                try {
                    // Integer.TYPE matches a primitive int parameter. Only a public method with
                    // exactly (MdiSimpleListView, int) is found.
                    Method m = view._delegate.getClass().getMethod("getViewForRowAtIndex", MdiSimpleListView.class, Integer.TYPE);

                    // convertView is never reused, so each call either asks the delegate or builds
                    // a new row.
                    Object res = m.invoke(view._delegate, view, position);
                    itemView = (View)res;
                } catch (IllegalAccessException|InvocationTargetException| NoSuchMethodException e) {
                    // method not implemented.
                }

                // if the delegate didn't create the view, we create a generic TextView
                if (itemView == null) {
                    TextView listItem = new TextView(getContext());
                    // The tag carries the id that onItemClick reads back through getTag.
                    listItem.setText(view._itemLabels[position]);
                    listItem.setTag(view._itemIds[position]);
                    // setTextSize(float) uses scaled pixels, and the padding is in raw pixels.
                    listItem.setTextSize(22);
                    listItem.setPadding(10,10,10,10);
                    listItem.setTextColor(Color.BLACK);
                    listItem.setBackgroundColor(Color.WHITE);
                    itemView = listItem;
                }
                return itemView;
            }
        };
        setAdapter(_adapter);
    }
}
