/*
 * Renders chat Messages as MessageLayout rows, using the self layout for messages that belong to
 * the signed-in user's id and the other layout for the rest. A recycled row is reused only when
 * its bound message falls on the same side; otherwise the right layout is inflated fresh. The
 * friend given to setFriend is passed to every row, and tapping a row's image opens
 * ProfileActivity with that friend as JSON. sort removes earlier messages that share a sequence
 * number, then orders the rest by created_at.
 */
package jp.bralevio.magicaltalk.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.gson.Gson;

import java.util.Comparator;
import java.util.LinkedList;

import jp.bralevio.magicaltalk.R;
import jp.bralevio.magicaltalk.activity.ProfileActivity;
import jp.bralevio.magicaltalk.api.SessionStore;
import jp.bralevio.magicaltalk.common.Message;
import jp.bralevio.magicaltalk.common.User;
import jp.bralevio.magicaltalk.ui.MessageLayout;

public class MessagesAdapter extends ArrayAdapter<Message> {

	private static final int TYPE_Mine = 0;
	private static final int TYPE_Others = 1;

	int type;
	
	/**
	 * Declares two view types, one per layout; getView itself checks which layout a recycled row
	 * holds before reusing it.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	private User mFriend;
	private String userId;
	
	public MessagesAdapter(Context context) {
		super(context,0);
		// userId stays null when no user is stored, and message.is(null) then decides each row's
		// side.
		SessionStore store = new SessionStore(context);
		User u = store.getUser();
		if(u != null)
			userId = u.id;
	}

	public User getFriend() {
		return mFriend;
	}

	public void setFriend(User mFriend) {
		this.mFriend = mFriend;
	}
	
	@Override
	public View getView(int position,  View convertView, ViewGroup parent) {

		Message message = getItem(position);
		MessageLayout view;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			

			if (message.is(userId))
				view = (MessageLayout) inflater.inflate(R.layout.row_message_self, parent,
						false);
			else
				view = (MessageLayout) inflater.inflate(R.layout.row_message, parent,
						false);
		} else {
			// The message bound to the recycled row shows which layout it was inflated from;
			// reusing a row across sides would show a message in the wrong bubble.
			Message m = ((MessageLayout) convertView).getMessage();
			if (message.is(userId) == m.is(userId))
				view = (MessageLayout) convertView;
			else {

				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if (message.is(userId))
					view = (MessageLayout) inflater.inflate(R.layout.row_message_self,
							parent, false);
				else
					view = (MessageLayout) inflater.inflate(R.layout.row_message, parent,
							false);
			}
		}

		view.setFriend(this.getFriend());
		if (view.getImageView() != null) {
			// Setting the listener on each bind replaces the previous one. Because it reads
			// getFriend at click time, a later setFriend takes effect, and a tap does nothing
			// while the friend is null.
			view.getImageView().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (MessagesAdapter.this.getFriend() != null) {
						Intent intent = new Intent(getContext(), ProfileActivity.class);
						Bundle bundle = new Bundle();
						// ProfileActivity receives the friend as a Gson JSON string under the key
						// "user".
						bundle.putString("user", new Gson().toJson(MessagesAdapter.this.getFriend()));
						
						intent.putExtras(bundle);
						getContext().startActivity(intent);
					}

				}
			});
		}
		
		view.bindView(getItem(position));
		return view;
	}

	public void sort() {
		LinkedList<Message> list = new LinkedList<Message>();
			for(int i =0; i < getCount(); i++) {
				Message m = getItem(i);
				// Messages without a sequence number are never deduplicated and are always kept.
				if(m.sequence_number != null) {
					int num = m.sequence_number;
					for(Message copied : list) {
						if(copied.sequence_number.intValue() == num)
							remove(copied);
					}
					list.add(m);
				}
			}
			// Sorts in ascending created_at order: 100 against 105 gives -5, so the message at 100
			// comes first.
			sort(new Comparator<Message>() {

				@Override
				public int compare(Message lhs, Message rhs) {
					return lhs.created_at.intValue() - rhs.created_at.intValue();
				}				
			});
			
	}
}
