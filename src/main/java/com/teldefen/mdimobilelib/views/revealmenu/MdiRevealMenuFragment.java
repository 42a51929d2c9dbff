/*
 * Renders one level of a slide-out menu from an XML configuration as a list, and pushes another
 * instance of this fragment for each nested level. An init overload stores the container, XML and
 * filter, then parseConfiguration reads colors, fonts, the header title and the item nodes; a
 * submenu then fills gaps from its parent. onViewCreated themes the list and installs
 * ButtonListAdapter, which builds each row. A click either opens a child fragment through a
 * back-stack transaction, or unwinds to the root and reports the item to the container's delegate.
 * Navigation keeps parentContainer.currentMenuFragment and the action bar header matched to the
 * visible level.
 */
package com.teldefen.mdimobilelib.views.revealmenu;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.util.XmlDom;
import com.teldefen.mdimobilelib.MdiColorInfo;
import com.teldefen.mdimobilelib.MdiUtils;

import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

public class MdiRevealMenuFragment extends ListFragment implements AdapterView.OnItemClickListener
{
	/**
	 * Compared with each item's "filter" attribute in parseConfiguration; null disables filtering,
	 * and the same value is handed to every submenu.
	 */
	private String _filter;
	/**
	 * Created on the first click of an item with a nested menu, then re-initialised and reused for
	 * later nested items.
	 */
	private MdiRevealMenuFragment _subMenu = null;
	/**
	 * The level above this one; null for the root, and used for inheritance, close and gotoRoot.
	 */
	private MdiRevealMenuFragment _parent = null;
	private XmlDom _xmlData;
	public MdiRevealMenu parentContainer = null;
	
	// apearance
	public MdiColorInfo bgColor = null;

	public MdiColorInfo cellBgColor = null;

	public MdiColorInfo cellTextColor;

	public MdiColorInfo selectedBgColor;

	public MdiColorInfo separatorColor;
	
	/**
	 * Background for the row whose label is "Log Out", in place of cellBgColor.
	 */
	public int logOutColor = Color.parseColor("#6a0b12");
	
	public MdiColorInfo actionBarColor = null;
	
	public MdiColorInfo actionBarFontColor;
	
	public String actionBarTitle = "";
	
	public float cellFontSize;
	
	public int cellFontStyle;
	
	public String cellFontName;

	public boolean isSubMenu;

	/**
	 * Item nodes left after filtering; the adapter's backing list, and null until init has run.
	 */
	private List<XmlDom> _menuItems = null;
		

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    // Keeps this instance across configuration changes, so the parsed fields and the
	    // _parent/_subMenu links survive without another init.
	    setRetainInstance(true);
	}
	
	/**
	 * Starting values only; parseConfiguration replaces the colors with createFromXml results,
	 * while the font fields stay unless the XML or a parent sets them.
	 */
	public MdiRevealMenuFragment()
	{
		actionBarColor = new MdiColorInfo();
		actionBarColor.solidColor = Color.WHITE;

		bgColor = new MdiColorInfo();
		bgColor.solidColor = Color.WHITE;

		cellBgColor = new MdiColorInfo();
		cellBgColor.solidColor = Color.WHITE;

		cellFontSize = 14.0f;
		cellFontStyle = Typeface.BOLD;
		cellFontName = "sans serif";
	}

	/**
	 * Root variant: no _parent, so nothing is inherited. parentContainer must be set before
	 * parsing because the DEBUG check reads its context.
	 */
	public void init(MdiRevealMenu activity, XmlDom configuration, String filter)
	{
		parentContainer = activity;
		_xmlData = configuration;
		isSubMenu = false;
		_filter = filter;
		
		parseConfiguration();
	}
	
	public void init(MdiRevealMenu activity, MdiRevealMenuFragment parent, XmlDom configuration, String filter)
	{
		parentContainer = activity;
		isSubMenu = true;
		_parent = parent;
		_xmlData = configuration;
		_filter = filter;

		parseConfiguration();
	}

	/**
	 * Precondition: _xmlData holds a leftArea node with menuItems, either directly or under
	 * leftArea/bottom; otherwise an AssertionError is thrown.
	 */
	private void parseConfiguration()
	{
		if (_xmlData == null)
		{
			throw new AssertionError("XmlData is missing.");
		}

		XmlDom leftArea = _xmlData.child("leftArea");
		if (leftArea == null)
		{
			throw new AssertionError("menu xml is missing required 'leftArea' subNode");
		}

		// menu items:
		XmlDom menuItems = leftArea.child("menuItems");
		if (menuItems == null)
		{
			// Fallback layout where the items sit under leftArea/bottom instead of directly under
			// leftArea.
			menuItems = (leftArea.child("bottom") == null) ? null : leftArea.child("bottom").child("menuItems");
		}
		
		if (menuItems == null)
		{
			throw new AssertionError("menu->sideArea xml is missing required 'menuItems' subNode");
		}

		// colors
		XmlDom colorXml = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "bottom", "bgColor");
		// The background prefers a bgColor found from "bottom" and falls back to the one from
		// "leftArea".
		if (colorXml == null)
		{
			colorXml = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "leftArea", "bgColor");
		}
		bgColor = MdiColorInfo.createFromXml(colorXml);
		cellBgColor = MdiColorInfo.createFromXml(MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "menuItems", "bgColor"));
		// These two are read only from the menuItems node chosen above, not through
		// xmlFindInSelfOrFirstParent.
		selectedBgColor = MdiColorInfo.createFromXml(menuItems.child("selectedBgColor"));
		separatorColor = MdiColorInfo.createFromXml(menuItems.child("separatorColor"));
		
		cellTextColor = MdiColorInfo.createFromXml(MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "menuItems", "fontColor"));
		
		XmlDom fontSizeElm = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "menuItems", "fontSize");
		// Text that is not a number makes Float.parseFloat throw. With no element, a submenu
		// copies its parent, e.g. parent 18 gives child 18, and the root keeps 14.0f.
		if(fontSizeElm != null )
		{
			cellFontSize = Float.parseFloat( fontSizeElm.text() );
		}
		else if( _parent != null )
		{
			// inherit from parent
			cellFontSize = _parent.cellFontSize;
		}
		
		XmlDom fontStyleElm = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "menuItems", "fontStyle");
		if(fontStyleElm != null )
		{
			cellFontStyle = MdiUtils.fontStyleNameToStyle( fontStyleElm.text() );
		}
		else if( _parent != null )
		{
			// inherit from parent
			cellFontStyle = _parent.cellFontStyle;
		}
		
		// Uses the same leftArea bgColor lookup that serves as the fallback for bgColor.
		actionBarColor = MdiColorInfo.createFromXml(MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "leftArea", "bgColor"));
		actionBarFontColor = MdiColorInfo.createFromXml(MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "leftArea", "fontColor"));
		
		XmlDom titleXml = MdiUtils.xmlFindInSelfOrFirstParent(_xmlData, "leftArea", "title");
		// An empty title is turned into "Back" later by _fillEmptyConfigFromParent for submenus.
		if(titleXml != null)
		{
			actionBarTitle = titleXml.text();
		}
		else
		{
			// a reused submenu fragment falls back to "Back" rather than keep an earlier title
			actionBarTitle = "";
		}
		
		_menuItems = menuItems.children("item");

		if( _filter != null )
		{
			// filter the menu entries by their 'filter' attribute
			Iterator<XmlDom> iterator = _menuItems.iterator();
			while(iterator.hasNext())
			{
				XmlDom item = iterator.next();
				String itemFilter = item.attr("filter");
				// An item stays if it has no filter attribute, an empty one, or one equal to
				// _filter. For example, with _filter "admin", filter="admin" and filter="" stay
				// and filter="guest" is removed.
				if( itemFilter != null && itemFilter.equals("") == false && itemFilter.equals(_filter) == false )
				{
					iterator.remove();
				}
			}
		}

		
		// DEBUG build: tack on the debug-menu item
		if (!isSubMenu && (Boolean)MdiUtils.getBuildConfigValue(parentContainer.getContext(),"DEBUG"))
		{
			// Appended after filtering, so the debug item is never removed by the filter; only the
			// root gets it.
			_menuItems.add(parentContainer.getDebugMenu());
		}

		// submenu:
		if (isSubMenu)
		{
			// Runs after parsing, so values found in this XML win and the parent only fills the
			// ones still null.
			_fillEmptyConfigFromParent();
		}

	}

	/**
	 * Only colors and the title are filled here; font size and style are inherited during parsing,
	 * and cellFontName is not inherited.
	 */
	private void _fillEmptyConfigFromParent()
	{
		if (_parent == null)
		{
			throw new AssertionError("menu xml is missing required 'leftArea' subNode");
		}
		
		if("".equals(actionBarTitle))
		{
			actionBarTitle = "Back";
		}

		if (bgColor == null)
		{
			bgColor = _parent.bgColor;
		}

		if (cellBgColor == null)
		{
			cellBgColor = _parent.cellBgColor;
		}

		if (selectedBgColor == null)
		{
			selectedBgColor = _parent.selectedBgColor;
		}

		if (separatorColor == null)
		{
			separatorColor = _parent.separatorColor;
		}
		
		if(cellTextColor == null)
		{
			cellTextColor = _parent.cellTextColor;
		}
		
		if(actionBarColor == null)
		{
			actionBarColor = _parent.actionBarColor;
		}

		if(actionBarFontColor == null)
		{
			actionBarFontColor = _parent.actionBarFontColor;
		}
		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		ListView list = getListView();
		// The adapter is only installed if init ran before the view was created; otherwise the
		// list stays empty.
		if (list != null && _menuItems != null)
		{
			applyTableTheme(list);
			list.setClickable(true);
			list.setOnItemClickListener(this);

			ButtonListAdapter bla = new ButtonListAdapter(this, android.R.layout.simple_list_item_1, _menuItems);
			setListAdapter(bla);
		}
	}

	/**
	 * Seeds a newly created submenu with this level's colors; every field read here must be
	 * non-null. The child's own init then overwrites them from its XML.
	 */
	private void copyAppearance(MdiRevealMenuFragment other)
	{
		other.bgColor = bgColor.duplicate();
		other.cellBgColor = cellBgColor.duplicate();
		other.cellTextColor = cellTextColor.duplicate();
		other.selectedBgColor = selectedBgColor.duplicate();
		other.separatorColor = separatorColor.duplicate();
		other.actionBarColor = actionBarColor.duplicate();
		other.actionBarFontColor = actionBarFontColor.duplicate();
	}

	public void openSubMenu(MdiRevealMenuFragment subMenu)
	{
		if (subMenu != null && subMenu != this)
		{
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// Replaces the fragment in the container's menuLayout and records a back-stack entry,
			// so popBackStack returns to this level.
			ft.replace(parentContainer.menuLayout.getId(), subMenu);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack("RevealMenu");
			ft.commit();
			// The commit is asynchronous, but the header and current fragment are switched at once
			// rather than waiting for it.
			subMenu.applyActionBarStyle();
			parentContainer.currentMenuFragment = subMenu; // to make sure we're referencing the current fragment
		}
	}

	/**
	 * With backButtonPressed true, no popBackStack is called here; only the header and the current
	 * fragment are restored, and _parent must be non-null. With false, this level pops its own
	 * entry.
	 */
	private void close(boolean backButtonPressed)
	{
		if (backButtonPressed)
		{
			// cancelled, restore the header
			_parent.applyActionBarStyle();
			parentContainer.currentMenuFragment = _parent; // to make sure we're referencing the current fragment
		}
		else if (isSubMenu && _parent != null)
		{
			getActivity().getFragmentManager().popBackStack();
			_parent.applyActionBarStyle();
			parentContainer.currentMenuFragment = _parent; // to make sure we're referencing the current fragment
		}
	}

	/**
	 * Recursive unwind: each level pops one back-stack entry and hands off to its parent. For
	 * example, two levels deep: the child pops, its parent pops, and the root restores the header.
	 */
	public void gotoRoot()
	{
		if (_parent != null)
		{
			getActivity().getFragmentManager().popBackStack();
			_parent.gotoRoot();
		}
		else
		{
			applyActionBarStyle();
			parentContainer.currentMenuFragment = this; // to make sure we're referencing the current fragment
		}
	}

	@SuppressLint("NewApi")
	private void applyTableTheme(View view)
	{
		view.setBackgroundDrawable(bgColor.getDrawable());

		if (view instanceof ListView)
		{
			ListView lv = (ListView) view;
			// The divider takes only solidColor, while the backgrounds use the full drawable.
			lv.setDivider(new ColorDrawable(separatorColor.solidColor));
			lv.setDividerHeight(1);
			lv.setSelector(selectedBgColor.getDrawable());
		}
	}

	@SuppressLint("NewApi")
	private void applyCellTheme(View cellView)
	{
		cellView.setBackgroundDrawable(cellBgColor.getDrawable());
	}
	
	@SuppressLint("NewApi")
	private void applyLogoutTheme(View cellView)
	{
		cellView.setBackgroundColor(logOutColor);
	}
	
	private void applyTextTheme(TextView textView)
	{
		textView.setTextColor(cellTextColor.solidColor);
		
		Point screenSize = MdiUtils.getScreenSize(this.getActivity().getApplicationContext());
		float scaleFactor = screenSize.y/1400f;
		float fontSize = cellFontSize;
		MdiUtils.log(this, "Menu Font Scale: Screen height is " + screenSize.y);
		MdiUtils.log(this, "Menu Font Scale: Scale Factor is " + scaleFactor);
		MdiUtils.log(this, "Menu Font Scale: Final Font Size is " + fontSize );
		
		// Sets the size in SP from cellFontSize; this replaces any size the caller set before.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize );
		
		textView.setTypeface(MdiUtils.fontNameToTypeFace(cellFontName), cellFontStyle);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (position >= 0)
		{
			XmlDom buttonInfo = (XmlDom) parent.getItemAtPosition(position);
			// A child "menu" node marks a submenu item; anything else is a leaf that triggers
			// navigation.
			if (buttonInfo.child("menu") != null)
			{
				// sub menu
				if (_subMenu == null)
				{
					_subMenu = new MdiRevealMenuFragment();
					copyAppearance(_subMenu);
				}

				XmlDom dom = null;
				try
				{
					// Re-parses the nested node into its own XmlDom so the child's lookups start
					// from it. If parsing fails, dom stays null and init throws an AssertionError.
					dom = new XmlDom(buttonInfo.child("menu").toString());
				}
				catch (SAXException e)
				{
					e.printStackTrace();
				}

				_subMenu.init(parentContainer, this, dom, _filter);
				openSubMenu(_subMenu);
			}
			else
			{
				// A leaf unwinds to the root first, so the next reveal shows the top level.
				if (_parent != null)
				{
					gotoRoot();
				}

				parentContainer.showContent();
				getListView().clearChoices();
				getListView().requestLayout();
				String linkUri = buttonInfo.child("linkUri").text();

				if (parentContainer._delegate != null)
				{
					// Passes the item's linkUri and label text to the delegate; the delegate is
					// skipped when none is set.
					parentContainer._delegate.buttonEngaged(parentContainer, linkUri, buttonInfo.child("label").text());
				}
			}
		}

	}

	// with the back button
	public void navigateUp(boolean backButtonPressed)
	{
		// The root level ignores back navigation.
		if (isSubMenu)
		{
				close(backButtonPressed);
		}
	}

	private class ButtonListAdapter extends ArrayAdapter<XmlDom>
	{
		private List<XmlDom> buttonEntries;
		private MdiRevealMenuFragment parentMenu;

		public ButtonListAdapter(MdiRevealMenuFragment menu, int resource, List<XmlDom> entries)
		{
			super(menu.parentContainer.getContext(), resource, entries);
			parentMenu = menu;
			buttonEntries = entries;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// convertView is not reused; each call builds a new row.
			RelativeLayout ll = new RelativeLayout(parent.getContext());
			ll.setPadding(30, 0, 30, 0);
			parentMenu.applyCellTheme(ll);

			XmlDom entry = buttonEntries.get(position);
			
			ImageView imgView = null;
			if (entry.child("icon") != null)
			{
				String iconPath = entry.child("icon").text();
				Bitmap image = parentMenu.parentContainer.loadImage(iconPath);
				if (image != null)
				{
					imgView = new ImageView(getContext());
					imgView.setImageBitmap(image);
					imgView.setPadding(0, 0, 30, 0);
					// Ids 1, 2 and 3 serve as anchors within the row; the text's RIGHT_OF rule
					// refers to the icon's id 1.
					imgView.setId(1);

					RelativeLayout.LayoutParams ivp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					ivp.addRule(RelativeLayout.CENTER_VERTICAL);
					ivp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					ll.addView(imgView, ivp);
				}
			}

			TextView textView = new TextView(parent.getContext());
			textView.setTextSize(12f);
			textView.setPadding(0, 30, 0, 30);
			// applyTextTheme sets the size again in SP, so it decides the final size rather than
			// the 12f above.
			parentMenu.applyTextTheme(textView);

			RelativeLayout.LayoutParams tvp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			// Case-insensitive match; the white text is set after applyTextTheme so it wins over
			// cellTextColor.
			if(entry.child("label").text().equalsIgnoreCase("Log Out"))
			{
				MdiRevealMenuFragment.this.applyLogoutTheme(ll);
				textView.setTextColor(Color.WHITE);
			}
			
			textView.setText(entry.child("label").text());
			textView.setId(2);
			
			tvp.addRule(RelativeLayout.CENTER_VERTICAL);
			
			
			// Without an icon, "Log Out" is centred and other labels align left; with an icon, the
			// label sits right of it.
			if (imgView == null)
			{
				if(entry.child("label").text().equalsIgnoreCase("Log Out"))
				{
					tvp.addRule(RelativeLayout.CENTER_IN_PARENT);
				}
				else
				{
					tvp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
			}
			else
				tvp.addRule(RelativeLayout.RIGHT_OF, imgView.getId());
			
			ll.addView(textView, tvp);
			
			
			// Submenu rows get a right-aligned ">" marker, styled by applyTextTheme, which also
			// resets its size.
			if (entry.child("menu") != null)
			{
				TextView disclosureView = new TextView(parent.getContext());
				disclosureView.setTextSize(24f);
				parentMenu.applyTextTheme(disclosureView);
				disclosureView.setText(">");
				disclosureView.setId(3);

				RelativeLayout.LayoutParams dlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				dlp.addRule(RelativeLayout.CENTER_VERTICAL);
				dlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				ll.addView(disclosureView, dlp);
			}

			return ll;
		}
	}

	/**
	 * Acts only when the container has a custom action bar: the root hides the back icon and
	 * resets the title, while a submenu shows the icon and its actionBarTitle.
	 */
	public void applyActionBarStyle()
	{
		if(parentContainer.customActionBar != null)
		{
		if(isSubMenu == false)
		{
			parentContainer.backIcon.setVisibility(View.GONE);
			parentContainer.resetTitle();
		}
		else 
		{	
			parentContainer.backIcon.setVisibility(View.VISIBLE);
			parentContainer.setTitle(actionBarTitle);
		}
		}
	}
}
