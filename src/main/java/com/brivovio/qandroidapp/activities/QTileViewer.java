/*
 * Shows a list of tiles passed in the launching intent and acts on the one the user taps. onCreate
 * reads the serialized list under the "list" extra and the title under "title". It then binds the
 * list to a ListView through an inner adapter, or finishes when no list was given. Each row's
 * click leads to userSelectedTileAtPosition, which, by tile type, opens the in-app web viewer, a
 * mail chooser or an external URI, or shows the tile's value as a toast.
 */
package com.brivovio.qandroidapp.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.objects.QTile;

import java.util.List;

public class QTileViewer extends QCoreActivity {

    private List<QTile> tiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();
        // The cast is unchecked; a missing extra gives null, which the branch below handles by
        // finishing the activity.
        tiles = (List<QTile>) intent.getSerializableExtra("list");

        QActionBar qActionBar = new QActionBar(this, QActionBar.Department.Off, QActionBar.OptionAction.Off, QActionBar.UpAction.On);
        qActionBar.setTitle(intent.getStringExtra("title"));

        if(tiles != null) {
            setContentView(R.layout.q_tile_viewer);

            ListView listView = (ListView)findViewById(R.id.q_tile_viewer_list);
            // The adapter receives the same list object, so adapter positions index directly into
            // the tiles field used when a row is clicked.
            QTileViewerAdapter qAdapter = new QTileViewerAdapter(tiles);
            listView.setAdapter(qAdapter);
        }else{
            finish();
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * TTLink and TTMail go through helpers, TTAPPUri is parsed and opened with ACTION_VIEW, and
     * any other type just shows its value in a long toast.
     */
    private void userSelectedTileAtPosition(int position) {
        QTile tile = tiles.get(position);
        switch (tile.type){
            case TTLink:
                openWebViewerWithTile(tile);
                break;
            case TTMail:
                sendMailTo(tile);
                break;
            case TTAPPUri:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tile.value)));
                break;
            default:
                Toast.makeText(this, tile.value, Toast.LENGTH_LONG).show();
                break;
        }
    }

    private void sendMailTo(QTile tile) {
        String email = tile.value;
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        startActivity(Intent.createChooser(intent, getString(R.string.email)));
    }

    private void openWebViewerWithTile(QTile tile)
    {
        // Title and Url are the extra keys that QalixaWebView reads in its onCreate.
        Intent intent = new Intent(getApplicationContext(),QalixaWebView.class);
        intent.putExtra("Title",tile.title);
        intent.putExtra("Url",tile.value);
        startActivity(intent);
    }

    @SuppressLint("InflateParams")
    private class QTileViewerAdapter extends BaseAdapter
    {
        private List<QTile> tiles;

        private QTileViewerAdapter(List<QTile> newTiles)
        {
            tiles = newTiles;
        }

        @Override
        public int getCount() {
            return tiles.size();
        }

        @Override
        public Object getItem(int position) {
            return tiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled rows are reused as they are; only new rows are inflated.
            if (convertView == null) {
                rowView = mInflater.inflate(R.layout.q_tile_view, null);
            }
            QTile tile = (QTile) getItem(position);
            TextView textView = (TextView) rowView.findViewById(R.id.q_tile_text);
            textView.setText(tile.title);

            // The listener is replaced on every bind, so a recycled row's click goes to the
            // position it shows now, not the one it first showed.
            rowView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    userSelectedTileAtPosition(position);
                }
            });
            return rowView;
        }
    }

}
