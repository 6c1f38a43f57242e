/*
 * Shows recently played tracks in a ListView and reloads them from the server each time the
 * fragment resumes. The adapter is built over the fragment's own songs list, so getHistory
 * refreshes the screen by refilling that list on the UI thread and calling notifyDataSetChanged.
 * Titles are split into name and singer as in the player's updater, and artwork URLs are kept only
 * for a live stream.
 */
package com.melnetor.m5f12408a9;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    View v;
    SongHistoryListAdapter songHistoryListAdapter;
    ArrayList<Song> songs = new ArrayList<>();
    /**
     * Kept from onAttach only when the context is an Activity, and used to post results to the UI
     * thread.
     */
    Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.song_history, container, false);
        initListView();
        return v;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Every resume starts a new fetch, so returning to this screen refreshes the history.
        getHistory();

        super.onResume();
    }

    private void initListView() {
        // The adapter is given the songs list itself, and getHistory refills that list in place
        // before notifying the adapter.
        songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(), songs);
        ListView listView = v.findViewById(R.id.lvMain);
        listView.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {
        // The network call runs off the main thread. The rows are read into a new list, and only
        // the refill of the adapter's list and its refresh are posted back through runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                JSONObject data = APIManager.getDataFromServer("History");

                ConfigSingleton config = ConfigSingleton.getInstance();

                // A null response leaves the current rows as they are.
                if (data != null) {
                    try {
                        JSONArray historyData = data.getJSONArray("tracks");
                        // The list is cleared only after every track parses, so a missing array
                        // keeps the old rows.
                        final ArrayList<Song> tracks = new ArrayList<>();

                        for (int i = 0; i < historyData.length(); i++) {
                            JSONObject track = historyData.getJSONObject(i);
                            String name;
                            String singer;
                            // "Artist - Song" gives singer "Artist" and name "Song", while a title
                            // without " - " keeps an empty singer.
                            if(!track.getString("title").contains(" - ")) {
                                name = track.getString("title");
                                singer = "";
                            } else {
                                String[] titleArray = track.getString("title").split(" - ", -1);
                                name = titleArray[1];
                                singer = titleArray[0];
                            }

                            // Only a live stream uses each track's artwork_url, and other rows get
                            // an empty image URL. The big image URL and time are always empty
                            // here.
                            if(config.getLive()) {
                                tracks.add(new Song(name, singer, track.getString("artwork_url"), "", ""));
                            } else {
                                tracks.add(new Song(name, singer, "", "", ""));
                            }
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(tracks);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
