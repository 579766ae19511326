/*
 * Lists features as rows of title and value, inflating feature_cell only when no row is passed in
 * for reuse and looking up both text views on every call.
 */
package com.brivovio.qandroidapp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.searchobjects.QFeature;

import java.util.ArrayList;
import java.util.List;

public class SelectedProductFeature extends BaseAdapter {
	private Context mContext;
	private List<QFeature> list = new ArrayList<QFeature>();
	 
	public SelectedProductFeature(Context c, List<QFeature> list){
		this.mContext = c;
		// The given list is stored by reference, not copied.
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tName,tValue;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView=convertView;
		if(convertView==null)
			rowView = inflater.inflate(R.layout.feature_cell, null);
		
		tName = (TextView) rowView.findViewById(R.id.pro_label);
		tValue = (TextView) rowView.findViewById(R.id.pro_txt);
		
		 
		// The position is expected to lie within the list's bounds.
		QFeature feature = list.get(position);
		tName.setText(feature.getTitle());
		tValue.setText(feature.getValue());

		
		return rowView;
	}
}
