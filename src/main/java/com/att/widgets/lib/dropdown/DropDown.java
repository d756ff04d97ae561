/*
 * Builds a drop-down selector from an inflated layout holding a text label and an arrow image,
 * plus a PopupWindow that wraps a ListView. Tapping the label toggles the popup, and the arrow
 * image switches between the open and close drawables to match. Picking a row stores its position
 * in the inner adapter, copies the row text into the label, closes the popup and then calls any
 * listener set with setOnClickListener. The adapter alone holds the list data and the selected
 * index, and each getter reads them back from there.
 */
package com.att.widgets.lib.dropdown;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.att.widgets.lib.R;

import java.util.Vector;

/***
 * A DropDown is a View to display a list of selectable data to the user.
 * This View has two components, it's the TextView and a Popup Window.
 * When the user press the textview, the popup window is popup with the
 * list of data.
 */
public class DropDown extends RelativeLayout {
	private PopupWindow mPopup;
	private ListView mDropDownView;
	private View.OnClickListener mOnClickListener;
	private PopupListener mPopupListener;
	private DropDownAdapter mDropDownAdapter;
	private TextView mTextView;
	private ImageView mArrowImage;
	
	// Default number of visible rows in the dropdown list box
    private static final int DEFAULT_FIELDS = 4;
    
    private static final int BORDER_SIZE = 4;

	public DropDown(Context context) {
		super(context);	
		init(context, null);
	}

	public DropDown(Context context, AttributeSet attrs) {
		super(context, attrs);		
		init(context, attrs);
	}
	
	public DropDown(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		init(context, null);
	}

	/**
	 * Sets up the inflated label and arrow, then a focusable popup whose list uses the inner
	 * adapter, and gives the popup a default height of DEFAULT_FIELDS rows.
	 */
	private void init(Context context, AttributeSet attrs) {
		ViewGroup rl = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.drawable.drop_down, null);
		this.addView(rl);
		mTextView = (TextView) findViewById(R.id.drop_down_text);
		mArrowImage = (ImageView) findViewById(R.id.drop_down_arrow);
		
		mTextView.setFocusable(true);
				
		mPopup = new PopupWindow(context, attrs);
		mPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.dropdown_background));
		mDropDownView = new ListView(context, attrs);		
		// A cache color hint of zero keeps list rows from being drawn over a solid color while
		// scrolling, so the popup background shows through.
		mDropDownView.setCacheColorHint(0);
		mDropDownAdapter = new DropDownAdapter(context);		
		mDropDownView.setAdapter(mDropDownAdapter);
		mDropDownView.setOnItemClickListener(itemClickListener);		
		mDropDownView.setDivider(getResources().getDrawable(R.drawable.dropdown_line));
		mDropDownView.setSelector(R.drawable.drop_down_focus);
		
		mPopup.setFocusable(true);
		// When the popup closes by itself, for example on a touch outside it, this routes the
		// close through dismissDropDown so the arrow image is reset too.
		mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				dismissDropDown();
			}
		} );
		mPopup.setContentView(mDropDownView);
		
		mPopupListener = new PopupListener();
		mTextView.setOnClickListener(mPopupListener);
		
		setFieldsNumber(DEFAULT_FIELDS);
	}
	
	/**
	 * Sizes the popup to this view's current width and anchors it just below this view; the width
	 * is zero until the view has been laid out.
	 */
	public void showDropDown() {
		mArrowImage.setBackgroundResource(R.drawable.dropdown_close);
		
		mPopup.setWidth(getWidth());
		// The content view is set again here because dismissDropDown clears it, so a popup that
		// was closed can be shown again.
		mPopup.setContentView(mDropDownView);
		mPopup.showAsDropDown(this);		
	}
		
	@Override
	public void setOnClickListener(View.OnClickListener lListen){
		mOnClickListener = lListen;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Closes any open popup before the view leaves the window, so no popup is left showing for
		// a view that is gone.
		dismissDropDown();
		super.onDetachedFromWindow();
	}

	public void dismissDropDown() {		
		mArrowImage.setBackgroundResource(R.drawable.dropdown_open);
		mPopup.dismiss();		
		mPopup.setContentView(null);
	}
	
	public boolean  isPopupShowing() {
		return mPopup.isShowing();		
	}
	
	/**
     * <p>Sets the data shown in this dropdown popup.</p>
     *
     * @param data Array of data strings
     */
	public void setData(String[] data) {
		mDropDownAdapter.setData(data);
	}
	
	/**
     * <p>Sets the data shown in this dropdown popup.</p>
     *
     * @param data Vector of DropDownData objects.  
     */
	public void setData(Vector<DropDownData> data) {
		mDropDownAdapter.setData(data);
	}
	
	/**
	 * Out-of-range indexes are ignored by the adapter and the label text is not changed; a list
	 * that is already on screen is not redrawn by this call.
	 */
	public void setSelectedItemIndex(int index) {
		mDropDownAdapter.setSelectedPosition(index);
	}
	
	/**
     * <p>Sets the number of fields to be shown in the dropdown Popup window.</p>
     *
     * @param fieldsNumber
     */
	public void setFieldsNumber (int fieldsNumber) {
		// Zero or negative counts are ignored and the previous height stays; for example, 4 rows
		// gives 4*35+4 = 144 pixels.
		if ( fieldsNumber > 0 )	{
			// each row is 35 pixels high, plus the popup border
			int fonth = (fieldsNumber*35+BORDER_SIZE);
			mPopup.setHeight(fonth);			
		}
	}
	
	/**
     * <p>Sets the Display Text on the TextView </p>
     *
     * @param text
     */
	public void setDisplayText( String text) {
		mTextView.setText(text);
	}
	
	/**
     * <p>Returns the Selected position of the data List</p>
     *
     */
	public int getSelectedIndex() {
		return mDropDownAdapter.getselectedPosition();
	}
	
	/**
     * <p>Returns the DropDown Data Selected</p>
     *
     */
	public DropDownData getSelectedData() {
		// Returns null when nothing is selected, since the adapter's selected position is then -1.
		DropDownData data = mDropDownAdapter.getSelectedItem();
		if ( data!=null )
			return data;
		else
			return null;
	}
	
	/**
     * <p>Returns the Text of the DropDown Data Selected</p>
     *
     */
	public String getSelectedText() {
		DropDownData data = getSelectedData();
		if ( data!=null )
			return data.getText();
		else
			return null;
	}
	
	@Override
	public void setEnabled ( boolean enabled ) {
		// Greys the label text when disabled and turns it black when enabled, then updates this
		// container's own state as well.
		mTextView.setEnabled(enabled);
		if ( enabled )
			mTextView.setTextColor(Color.BLACK);
		else
			mTextView.setTextColor(Color.GRAY);
		super.setEnabled(enabled);
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The order matters: the selection is stored and the rows redrawn before the label
			// text is set and the popup closed, so the listener called last already sees the new
			// index and text.
			mDropDownAdapter.setSelectedPosition(position);
			mDropDownAdapter.notifyDataSetChanged();
			DropDownData data = (DropDownData)mDropDownAdapter.getItem(position);			
			mTextView.setText(data.getText());
			dismissDropDown();
			if(mOnClickListener != null) {
				mOnClickListener.onClick(DropDown.this);
			}
			
		}
	};
	
	private class PopupListener implements View.OnClickListener {
		public void onClick(View v) {
			if ( isPopupShowing() )
				dismissDropDown();
			else
				showDropDown();
			
		}
	}
	
	/**
	 * Keeps the rows as DropDownData objects and the selected position, where -1 means no
	 * selection.
	 */
	private class DropDownAdapter extends BaseAdapter {
        private int selectedPosition = -1;
        private Vector<DropDownData> data;
        private Context context;
        
        public DropDownAdapter(Context context) {
        	this.context = context;        	
        }
        
        public void setData(Vector<DropDownData> data) {
        	selectedPosition = -1;
            this.data = data;
        }
        
        /**
         * Each string becomes a DropDownData paired with its array index; a null array clears the
         * selection but keeps the previous list.
         */
        public void setData(String[] data) {
        	selectedPosition = -1;
        	if ( data != null ) {
	        	Vector<DropDownData> vector = new Vector<DropDownData>();
	        	for ( int i=0; i<data.length; i++ ) {
	        		DropDownData mData = new DropDownData(data[i], i);
	        		vector.add(mData);
	        	}
	        	this.data = vector;	        	
        	}
        }
        
        public int getselectedPosition() {
        	return selectedPosition;
        }
        
        /**
         * Sets the currently selected position.
         * @param position the currently selected position
         */
        public void setSelectedPosition(int position){
			// Positions outside the current list leave the old selection in place; for example,
			// with 3 rows, position 3 is ignored.
			if ( data != null && position >= 0 && position < data.size() )
				selectedPosition = position;
        }

        public int getCount() {
            return data != null ? data.size() : 0;
        }

        public Object getItem(int position) {
        	if ( data == null || position < 0 || position >= data.size() )
        		return null;
        	else
        		return data.get(position);
        }

        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	DropDownItemView view = null;
        	
			// getItem returns null for a position outside the list; in that case no row view is
			// built and null is returned.
			Object item = getItem(position);
			
			if ( item != null && item instanceof DropDownData ) {
				// A recycled view is reused only when it is a DropDownItemView; otherwise a new
				// one is created. Either way it is marked as selected when its position equals
				// selectedPosition.
				if ( convertView != null && convertView instanceof DropDownItemView ) {
					view = (DropDownItemView)convertView;
					view.updateItem(((DropDownData) item).getText(), ( position == selectedPosition) );
				} else {
					view = new DropDownItemView(context);
					view.updateItem(((DropDownData) item).getText(), ( position == selectedPosition) );
				}
				
			}
			
			return view;
		}
        
           public DropDownData getSelectedItem(){
            // With no selection the position is -1, so getItem's bounds check returns null and so
            // does this method.
            Object item = getItem(selectedPosition);
            if(item != null && item instanceof DropDownData){
                 return (DropDownData)item;
            }
            return null;
        }
	}

}
