/*
 * Lists contacts whose display name starts with the typed text, as rows showing name, phone number
 * or e-mail, and photo. The adapter starts with no cursor. Filtering calls
 * runQueryOnBackgroundThread, which queries the contacts data table with a prefix pattern. newView
 * inflates a row and caches its views in a holder, and bindView fills that holder from the
 * cursor's current row.
 */
package com.norterix.qmote.adapter;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.norterix.qmote.R;
import com.norterix.qmote.util.Logger;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ContactCursorAdapter extends CursorAdapter {

	/**
	 * Holds a row's looked-up views. newView stores it as the row's tag and bindView reads it
	 * back, so findViewById runs once per inflated row.
	 */
	private class ContactViewHolder {
		public TextView nameView = null;
		public TextView infoView = null;
		public QuickContactBadge photoBadge = null;
	}

	private Context context = null;
	private int mode = 0;
	private String[] projection = null;
	private String selection = null;
	private String sortOrder = null;

	public ContactCursorAdapter(Context context, int mode) {
		super(context, null, false);
		this.context = context;
		this.mode = mode;
		this.projection = new String[] {
				ContactsContract.Data._ID,
				ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI, };
		// mode 1 searches phone numbers only, any other mode phone numbers and e-mails
		this.selection = mode == 1 ? "display_name LIKE ? AND mimetype = 'vnd.android.cursor.item/phone_v2'"
				: "display_name LIKE ? AND ( mimetype = 'vnd.android.cursor.item/phone_v2' OR mimetype = 'vnd.android.cursor.item/email_v2' )";
		// Names are sorted ascending with localized collation.
		this.sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
				+ " COLLATE LOCALIZED ASC";
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor result = null;
		// A null constraint returns no cursor. Otherwise the text becomes a prefix pattern, so
		// "Jo" is matched with LIKE "Jo%" against names.
		if (constraint != null) {
			String pattern = constraint.toString() + "%";
			String[] args = new String[] { pattern };
			result = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, projection, selection,
					args, sortOrder);
		}
		return result;
	}

	@Override
	public View newView(Context context, final Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ContactViewHolder viewHolder = new ContactViewHolder();
		View item = inflater.inflate(R.layout.item_contact, parent, false);
		viewHolder.nameView = (TextView) item.findViewById(R.id.txtName);
		viewHolder.infoView = (TextView) item
				.findViewById(R.id.txtContactInfo);
		viewHolder.photoBadge = (QuickContactBadge) item
				.findViewById(R.id.imgContactIcon);
		item.setTag(viewHolder);
		return item;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (view != null) {

			ContactViewHolder viewHolder = (ContactViewHolder) view.getTag();
			// Reset first because row views are reused; a contact without a photo would otherwise
			// keep the previous contact's picture.
			viewHolder.photoBadge.setImageToDefault();

			viewHolder.nameView.setText(cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));

			String info = cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			// When the number column is null, the e-mail data column is shown instead.
			if (info == null)
				info = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
			viewHolder.infoView.setText(info);

			Bitmap photo = loadThumbnail(cursor.getString(cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)));
			if (photo != null) {
				// The decoded photo is passed to Logger.scaleBitmap with its own width before it
				// is set on the badge.
				Bitmap contactImageRounded = Logger.scaleBitmap(photo,
						photo.getWidth());
				viewHolder.photoBadge.setImageBitmap(contactImageRounded);
			}
		}
	}

	/**
	 * Returns null for a null or empty URI, or when the file is not found. Once opened, the
	 * descriptor is closed in the finally block, and close errors are ignored.
	 */
	private Bitmap loadThumbnail(String photoUri) {
		Bitmap result = null;
		if (!TextUtils.isEmpty(photoUri)) {
			Uri uri = Uri.parse(photoUri);
			AssetFileDescriptor afd = null;
			try {
				afd = context.getContentResolver().openAssetFileDescriptor(uri,
						"r");
				FileDescriptor fileDescriptor = afd.getFileDescriptor();
				if (fileDescriptor != null) {
					result = BitmapFactory.decodeFileDescriptor(fileDescriptor,
							null, null);
				}
			} catch (FileNotFoundException e) {
			} finally {
				if (afd != null) {
					try {
						afd.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return result;
	}
}
