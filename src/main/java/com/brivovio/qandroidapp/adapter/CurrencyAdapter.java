/*
 * Lists currencies in the order given by currencyOrder and looks each code up in the currencies
 * map to get the QCurrency for a position. Each row is a single TextView showing the short name
 * and the full name, separated by tabs and a dash. A convertView is reused when one is passed in.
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
import com.brivovio.qandroidapp.objects.QCurrency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CurrencyAdapter extends BaseAdapter
{
    private HashMap<String, QCurrency> currencies;
    /**
     * Keys into currencies. Its size is the row count, and a row's position is its index in this
     * list.
     */
    private List<String> currencyOrder = new ArrayList<String>();
    private Context context;

    public CurrencyAdapter(HashMap<String, QCurrency> currencies, List<String> currencyInOrder, Context context)
    {
        this.currencies = currencies;
        this.currencyOrder = currencyInOrder;
        this.context = context;
    }

    @Override
    public int getCount()
    {
        return currencyOrder.size();
    }

    @Override
    public Object getItem(int i)
    {
        String key = currencyOrder.get(i);
        return currencies.get(key);
    }

    @Override
    public long getItemId(int i)
    {
        // Every item reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView v;
        if (convertView == null)
        {
            // Inflated with no parent, which is why the InflateParams lint warning is suppressed.
            // The cast requires the layout's root to be a TextView.
            v = (TextView) inflater.inflate(R.layout.text_list_view, null);
        }
        else
        {
            v = (TextView) convertView;
        }

        QCurrency c = (QCurrency) getItem(position);

        // For example, short name USD and name Dollar display as USD, a tab, a dash, a tab, then
        // Dollar.
        v.setText(c.getNameShort() + "\t - \t" + c.getName());
        return v;
    }
}
