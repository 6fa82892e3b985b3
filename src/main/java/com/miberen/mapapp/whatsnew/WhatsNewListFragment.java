/*
 * Lists stored messages and lets the user pull new ones. onResume loads them from MessageStore in
 * a background AsyncTask and installs a fresh MessageAdapter, and the synchronize menu item runs a
 * fetch followed by a reload the same way. Results come back to the main thread in a LoadResult
 * and are dropped if the fragment is no longer added. Item clicks go to the host activity when it
 * implements OnMessageSelectedListener, and that activity decides how to show the message.
 */
package com.miberen.mapapp.whatsnew;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment listing the stored messages in a {@link ListView}.
 */
public class WhatsNewListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Replaced by a new instance on each successful load rather than updated in place; null until
     * the first load finishes.
     */
    private MessageAdapter adapter;

    interface OnMessageSelectedListener {
        void onMessageSelected(Message message);
    }

    /**
     * Carries results from a background task to onPostExecute. synchronize fills resultCode and
     * messages, and onResume fills messages and unreadCount.
     */
    static class LoadResult {
        int unreadCount;
        ArrayList<Message> messages;
        int resultCode;
    }

    /**
     * Caches a row's child views in its tag so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        private TextView dateView;
        private TextView titleView;
        private TextView bodyView;
        private ImageView unreadView;
    }

    private static class MessageAdapter extends ArrayAdapter<Message> {
        private final LayoutInflater inflater;

        MessageAdapter(Context context, LayoutInflater inflater, List<Message> data) {
            // ArrayAdapter never inflates the -1 layout id itself, because getView is overridden
            // to inflate its own row layout.
            super(context, -1, data);
            this.inflater = inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A null convertView means no row is available for reuse, so a new row is inflated and
            // given a holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.whatsnew_message_listitem, parent, false);
                holder = new ViewHolder();
                holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.bodyView = (TextView) convertView.findViewById(R.id.tv_body);
                holder.unreadView = (ImageView) convertView.findViewById(R.id.iv_unread);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                if (holder == null) {
                    holder = new ViewHolder();
                    convertView.setTag(holder);
                }
            }

            Message msg = getItem(position);
            holder.dateView.setText(msg.getDateText());
            holder.titleView.setText(msg.getTitle());
            // The row shows the body as formatted by MessageBodyFormatter, not the HTML rendering
            // used in the detail view.
            holder.bodyView.setText(MessageBodyFormatter.format(msg.getBody()));
            // loadMessages sets unread for messages not yet read, so the icon shows for
            // unread ones.
            holder.unreadView.setVisibility(!msg.unread ? View.INVISIBLE : View.VISIBLE);

            return convertView;
        }
    }

    private void synchronize() {

        new AsyncTask<Void, Void, LoadResult>() {
            @Override
            protected LoadResult doInBackground(Void... params) {
                LoadResult result = new LoadResult();
                MessageStore messageStore = MessageStore.getInstance(getContext());
                // The fetch runs before the load, so the reloaded list includes whatever the fetch
                // stored.
                result.resultCode = messageStore.fetchNewMessages();
                result.messages = messageStore.loadMessages();
                return result;
            }

            @Override
            protected void onPostExecute(LoadResult result) {
                // The user may have left the screen while the sync ran.
                if (!isAdded()) {
                    return;
                }
                // Codes 0 and -1 only show a toast and keep the current adapter; any other code
                // replaces the list with the reloaded messages.
                switch (result.resultCode) {
                    case 0:
                        Toast.makeText(getContext(), "No new messages", Toast.LENGTH_SHORT).show();
                        break;
                    case -1:
                        Toast.makeText(getContext(), R.string.error_occurred,
                                Toast.LENGTH_LONG).show();
                        break;
                    default:
                        // getActivity is non-null here because the isAdded check passed.
                        adapter = new MessageAdapter(getContext(), getActivity().getLayoutInflater(), result.messages);
                        listView.setAdapter(adapter);
                }
            }
        }.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 1 is the id that onOptionsItemSelected matches to start synchronize.
        MenuItem mi = menu.add(Menu.NONE, 1, Menu.NONE, R.string.synchronize);
        mi.setIcon(R.drawable.ic_sync_white_24dp);
        MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retView = inflater.inflate(R.layout.list_whatsnew, container, false);

        listView = (ListView) retView.findViewById(android.R.id.list);
        // The empty view shows while the adapter is missing or empty, which includes the time
        // before the first load completes.
        listView.setEmptyView(retView.findViewById(android.R.id.empty));
        listView.setOnItemClickListener(this);

        return retView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks that arrive before any load has installed an adapter are ignored.
        if (adapter != null) {
            Message msg = adapter.getItem(position);
            if (getActivity() instanceof OnMessageSelectedListener) {
                ((OnMessageSelectedListener) getActivity()).onMessageSelected(msg);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                synchronize();
                return true;
            case 2: {
                MessageStore messageStore = MessageStore.getInstance(getContext());
                messageStore.markAllUnread();
                adapter = new MessageAdapter(getContext(), getActivity().getLayoutInflater(), messageStore.loadMessages());
                listView.setAdapter(adapter);
            }
            return true;
        }
        // Returning false for other ids lets the host activity handle them, for example the home
        // button.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning from the detail activity reloads the list and picks
        // up messages that MessageFragment marked read.
        new AsyncTask<Void, Void, LoadResult>() {

            @Override
            protected LoadResult doInBackground(Void... params) {
                MessageStore messageStore = MessageStore.getInstance(getContext());
                LoadResult result = new LoadResult();
                result.messages = messageStore.loadMessages();
                result.unreadCount = messageStore.getUnreadCount();
                return result;
            }

            @Override
            protected void onPostExecute(LoadResult result) {
                // The user may have left the screen while the messages loaded.
                if (!isAdded()) {
                    return;
                }
                adapter = new MessageAdapter(getContext(), getActivity().getLayoutInflater(), result.messages);
                listView.setAdapter(adapter);
            }
        }.execute();
    }
}
