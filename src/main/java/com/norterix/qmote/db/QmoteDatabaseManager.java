/*
 * Keeps paired remote devices and the actions bound to their clicks in two SQLite tables, and
 * reads them back as model objects or as a JSON config. table_device holds one row per device,
 * looked up by address. table_action_s holds action rows matched by device_address, click and
 * function. insertAction flattens each action's typed extra into the generic columns param_type,
 * param_title, param_detail, param_1 and param_2 according to its function code; queryActions
 * rebuilds the extras from the same columns, and getConfig copies them into JSON. Every method
 * goes through the one mDatabase handle opened in the constructor; the update methods wrap their
 * single statement in a transaction.
 */
package com.norterix.qmote.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.norterix.qmote.model.ApiError;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.DeviceInfo;
import com.norterix.qmote.model.GeoFence;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.model.Receiver;
import com.norterix.qmote.model.RequestInfo;
import com.norterix.qmote.model.ThermostatMode;
import com.norterix.qmote.model.StringPair;
import com.norterix.qmote.model.TypedEvent;
import com.norterix.qmote.model.ValuePair;
import com.norterix.qmote.model.WemoInfo;
import com.norterix.qmote.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result codes: 0 success, -1 invalid arguments, -2 no database, -3 no
 * cursor (insertAction also uses it for a missing database), -4 SQL error,
 * -5 other error.
 */
public class QmoteDatabaseManager {

	private static final String LOG_TAG = "QDBManager";

	/**
	 * The one open handle used by every method. The queries, insertQmote, insertAction and
	 * deleteAction lock on this object, while the other writers lock on the manager itself.
	 */
	private SQLiteDatabase mDatabase = null;
	private QmoteDbHelper mDbHelper = null;

	public QmoteDatabaseManager(Context context) {
		// The corruption handler is given this manager, so it can call back into it.
		mDbHelper = new QmoteDbHelper(context, new QmoteDbCorruptionHandler(this));
		if (mDbHelper != null) {
			// Opened once here and reused by every method; the null checks in the methods return
			// -2 (or -3 or null) when it is absent.
			mDatabase = mDbHelper.getWritableDatabase();
		}
	}

	/**
	 * Appends one QmoteDevice per row to the caller's list without clearing it first. An empty
	 * table leaves the list unchanged and still returns 0. Rows already appended stay in the list
	 * if a later row throws.
	 */
	public int queryQmotes(ArrayList<QmoteDevice> devices) {
		Logger.debug(LOG_TAG, "queryQmote");

		if (mDatabase == null) {
			return -2;
		} else if (devices == null) {
			return -1;
		}

		Cursor cursor = null;
		try {
			// The lock is held only while the query runs; the rows are read after it is released.
			synchronized (mDatabase) {
				cursor = mDatabase.rawQuery("SELECT * FROM table_device", null);
			}
			if (cursor == null) {
				return -3;
			}
			if (cursor.moveToFirst()) {
				String address = null;
				String name = null;
				String flagVerification = null;
				String token = null;
				String firmware = null;
				int mode = 0;
				int findPhoneVolume = 0;
				String info = null;
				String refreshToken = null;
				int feedback = 0;

				while (!cursor.isAfterLast()) {
					// Columns are read into differently named fields: flag_reset gives the mode,
					// find_phone the find-phone volume, token_refresh the refresh token and feedback the
					// action feedback. The update methods below write those same columns.
					address = cursor.getString(cursor
							.getColumnIndex("address"));
					name = cursor.getString(cursor
							.getColumnIndex("name"));
					token = cursor.getString(cursor
							.getColumnIndex("token"));
					flagVerification = cursor.getString(cursor
							.getColumnIndex("flag_verification"));
					mode = cursor.getInt(cursor
							.getColumnIndex("flag_reset"));
					findPhoneVolume = cursor.getInt(cursor
							.getColumnIndex("find_phone"));
					info = cursor.getString(cursor
							.getColumnIndex("info"));
					refreshToken = cursor.getString(cursor
							.getColumnIndex("token_refresh"));
					feedback = cursor.getInt(cursor
							.getColumnIndex("feedback"));
					firmware = cursor.getString(cursor
							.getColumnIndex("firmware"));
					devices.add(new QmoteDevice(address, name, flagVerification, mode,
							token, findPhoneVolume, info, refreshToken, feedback, firmware));
					// The cursor is advanced before the log call, but address still holds the row
					// just read, so the log shows that row.
					cursor.moveToNext();

					Logger.info(LOG_TAG, address);
				}
			}
			cursor.close();
		} catch (SQLException e) {
			Logger.error(LOG_TAG, "QueryQmote:" + e.getMessage());
			return -4;
		} catch (Exception e) {
			Logger.error(LOG_TAG, "QueryQmote:" + e.getMessage());
			return -5;
		} finally {
			// Runs on every exit, including the -4 and -5 returns, so the cursor is closed even
			// when reading stops partway.
			if (cursor != null)
				cursor.close();
		}
		return 0;
	}

	/**
	 * INSERT OR REPLACE makes SQLite delete any row that conflicts on a uniqueness constraint and
	 * then insert the new one, so a duplicate gives 0, not -4. Only SQLException is caught; other
	 * exceptions reach the caller.
	 */
	public int insertQmote(QmoteDevice qmote) {
		if (qmote == null) {
			return -1;
		} else if (mDatabase == null) {
			return -2;
		}

		try {
			Logger.debug(LOG_TAG, "insertQmote: " + qmote.getAddress());
			synchronized (mDatabase) {
				// The ten values bind by position, not by column name, so the table's column order
				// decides where each getter lands. queryQmotes reads by name, so whatever lands in
				// flag_verification comes back as the verification flag, and whatever lands in
				// info comes back as info.
				mDatabase
						.execSQL(
								"INSERT OR REPLACE INTO table_device VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
								new Object[] { qmote.getAddress(),
										qmote.getDeviceName(),
										qmote.getCloudId(), qmote.getMode(),
										qmote.getToken(), qmote.getFindPhoneVolume(),
										qmote.getColor(), qmote.getRefreshToken(),
										qmote.getFeedback(), qmote.getFirmware() });
			}
		} catch (SQLException e) {
			Logger.debug(LOG_TAG, "InsertQmote:" + e.getMessage());
			return -4;
		}
		return 0;
	}

	/**
	 * Removes the device row and all its action rows in one transaction, so either both deletes
	 * are kept or neither is.
	 */
	public int deleteQmote(String qmoteId) {
		if (TextUtils.isEmpty(qmoteId)) {
			return -1;
		} else if (mDatabase == null) {
			return -2;
		}

		synchronized (this) {
			Logger.debug(LOG_TAG, "deleteQmote: " + qmoteId);

			mDatabase.beginTransaction();
			try {
				mDatabase.execSQL("DELETE FROM table_device WHERE address = ?",
						new String[] { qmoteId });

				mDatabase.execSQL("DELETE FROM table_action_s WHERE device_address = ?",
						new String[] { qmoteId });

				mDatabase.setTransactionSuccessful();
			} catch (SQLException e) {
				Logger.error(LOG_TAG, "deleteQmote:" + e.getMessage());
				// Returning here still runs the finally block. endTransaction without
				// setTransactionSuccessful rolls back the device delete if the action delete
				// failed.
				return -4;
			} finally {
				mDatabase.endTransaction();
			}
		}
		return 0;
	}

	/**
	 * Empties both tables in one transaction. delete with a null where clause removes every row.
	 */
	public int clearTables() {
		if (mDatabase == null) {
			return -2;
		}
		synchronized (this) {
			Logger.debug(LOG_TAG, "clear tables");

			mDatabase.beginTransaction();
			try {
				mDatabase.delete("table_action_s", null, null);
				mDatabase.delete("table_device", null, null);

				mDatabase.setTransactionSuccessful();
			} catch (SQLException e) {
				Logger.error(LOG_TAG, "clearTable:" + e.getMessage());
				return -4;
			} finally {
				mDatabase.endTransaction();
			}
		}
		return 0;
	}

	/**
	 * The secret is stored in token_refresh, which queryQmotes reads back as the refresh token.
	 * Empty token and secret strings are accepted; only null is refused.
	 */
	public int updateToken(String qmoteId, String token, String secret) {
		if (TextUtils.isEmpty(qmoteId) || token == null || secret == null) {
			Logger.debug(LOG_TAG, "address or token = null");
			return -1;
		}

		if (mDatabase == null) {
			Logger.debug(LOG_TAG, "DB = null");
			return -2;
		}

		synchronized (this) {
			mDatabase.beginTransaction();
			try {
				// execSQL reports no row count. An address with no matching row changes nothing
				// and still returns 0; the same holds for every UPDATE in this class.
				mDatabase
						.execSQL("UPDATE table_device SET token = ?, token_refresh = ? WHERE address = ?",
								new String[] { token, secret, qmoteId });

				mDatabase.setTransactionSuccessful();
			} catch (SQLException e) {
				Logger.error(LOG_TAG, "updateToken:" + e.getMessage());
				return -4;
			} finally {
				mDatabase.endTransaction();
			}
		}
		return 0;
	}

	/**
	 * flag_reset is the column queryQmotes reads as the device mode. Zero is accepted and
	 * negatives give -1.
	 */
	public int updateResetFlag(String qmoteId, int resetFlag) {
		Logger.debug(LOG_TAG, "update reset flag : " + resetFlag);

		if (TextUtils.isEmpty(qmoteId) || resetFlag < 0) {
			Logger.debug(LOG_TAG, "address = null or reset flag < 0");
			return -1;
		}

		if (mDatabase == null) {
			Logger.debug(LOG_TAG, "DB = null");
			return -2;
		}

		synchronized (this) {
			mDatabase.beginTransaction();
			try {
				mDatabase
						.execSQL(
								"UPDATE table_device SET flag_reset = ? WHERE address = ?",
								new String[] { resetFlag + "", qmoteId });

				mDatabase.setTransactionSuccessful();
			} catch (SQLException e) {
				Logger.error(LOG_TAG, "update reset flag:" + e.getMessage());
				return -4;
			} finally {
				mDatabase.endTransaction();
			}
		}
		return 0;
	}

	/**
	 * A null or empty flag gives -1; any other string is stored as given in flag_verification.
	 */
	public int updateVerifyFlag(String qmoteId, String verifyFlag) {
		if (TextUtils.isEmpty(qmoteId) || verifyFlag == null
				|| verifyFlag.isEmpty()) {
			Logger.debug(LOG_TAG, "address = null or verify flag < 0");
			return -1;
		}

		if (mDatabase == null) {
			Logger.debug(LOG_TAG, "DB = null");
			return -2;
		}

		synchronized (this) {
			mDatabase.beginTransaction();
			try {
				mDatabase.execSQL("UPDATE table_device SET flag_verification = ? WHERE address = ?",
						new String[] { verifyFlag, qmoteId });

				mDatabase.setTransactionSuccessful();
			} catch (SQLException e) {
				Logger.error(LOG_TAG, "update verify flag:" + e.getMessage());
				return -4;
			} finally {
				mDatabase.endTransaction();
			}
		}
		return 0;
	}

	/**
	 * A volume of 0 is accepted. The value lands in find_phone, which queryQmotes reads as the
	 * find-phone volume and getConfig exports under the key find_phone.
	 */
	public int updateFindPhoneVolume(String qmoteId, int volume) {
		Logger.debug(LOG_TAG, "update find phone volume: " + volume);

		if (TextUtils.isEmpty(qmoteId) || volume < 0) {
			Logger.debug(LOG_TAG, "address = null or volume < 0");
			return -1;
		}

		if (mDatabase == null) {
			Logger.debug(LOG_TAG, "DB = null");
			return -2;
		}

		synchronized (this) {
			mDatabase.beginTransaction();
			try {
				mDatabase
						.execSQL(
								"UPDATE table_device SET find_phone = ? WHERE address = ?",
								new String[] { volume + "", qmoteId });

				mDatabase.setTransactionSuccessful();
			} catch (SQLException e) {
				Logger.error(LOG_TAG, "update find phone volume:" + e.getMessage());
				return -4;
			} finally {
				mDatabase.endTransaction();
			}
		}
		return 0;
	}

	/**
	 * Writes the info column, which insertQmote fills from the device's colour and queryQmotes
	 * reads back as info. An empty string gives -1.
	 */
	public int updateInfo(String qmoteId, String info) {
		Logger.debug(LOG_TAG, "update qmote color: " + info);

		if (TextUtils.isEmpty(qmoteId) || info.isEmpty()) {
			Logger.error(LOG_TAG, "address = null or color empty");
			return -1;
		}

		if (mDatabase == null) {
			Logger.error(LOG_TAG, "DB = null");
			return -2;
		}

		synchronized (this) {
			mDatabase.beginTransaction();
			try {
				mDatabase
						.execSQL(
								"UPDATE table_device SET info = ? WHERE address = ?",
								new String[] { info, qmoteId });

				mDatabase.setTransactionSuccessful();
			} catch (SQLException e) {
				Logger.error(LOG_TAG, "update qmote color:" + e.getMessage());
				return -4;
			} finally {
				mDatabase.endTransaction();
			}
		}
		return 0;
	}
	
	/**
	 * Only the address is checked, so any int, including a negative one, is stored. getConfig
	 * exports this column as feedback.
	 */
	public int updateFeedback(String qmoteId, int feedback) {
		Logger.debug(LOG_TAG, "update action feedback: "
				+ Integer.toString(feedback));

		if (TextUtils.isEmpty(qmoteId)) {
			Logger.error(LOG_TAG, "address = null or feedback wrong");
			return -1;
		}

		if (mDatabase == null) {
			Logger.error(LOG_TAG, "DB = null");
			return -2;
		}

		synchronized (this) {
			mDatabase.beginTransaction();
			try {
				mDatabase
						.execSQL(
								"UPDATE table_device SET feedback = ? WHERE address = ?",
								new String[] { feedback+"", qmoteId });

				mDatabase.setTransactionSuccessful();
			} catch (SQLException e) {
				Logger.error(LOG_TAG, "update qmote color:" + e.getMessage());
				return -4;
			} finally {
				mDatabase.endTransaction();
			}
		}
		return 0;
	}
	
	/**
	 * An empty firmware string gives -1; otherwise it replaces the stored firmware for that
	 * address.
	 */
	public int updateFirmware(String qmoteId, String firmware) {
		Logger.debug(LOG_TAG, "update qmote firmware: " + firmware);

		if (TextUtils.isEmpty(qmoteId) || firmware.isEmpty()) {
			Logger.error(LOG_TAG, "address = null or firmware empty");
			return -1;
		}

		if (mDatabase == null) {
			Logger.error(LOG_TAG, "DB = null");
			return -2;
		}

		synchronized (this) {
			mDatabase.beginTransaction();
			try {
				mDatabase
						.execSQL(
								"UPDATE table_device SET firmware = ? WHERE address = ?",
								new String[] { firmware, qmoteId });

				mDatabase.setTransactionSuccessful();
			} catch (SQLException e) {
				Logger.error(LOG_TAG, "update qmote firmware:" + e.getMessage());
				return -4;
			} finally {
				mDatabase.endTransaction();
			}
		}
		return 0;
	}	

	/**
	 * Stores one action row. The four common columns come first. The enable flag is stored from a
	 * boolean, and queryActions reads it back by testing the column for non-zero.
	 */
	public int insertAction(String address, Action action) {

		if (TextUtils.isEmpty(address) || action == null) {
			return -1;
		}

		if (mDatabase == null) {
			return -3;
		}

		try {
			ContentValues values = new ContentValues();
			values.put("device_address", address);
			values.put("click", action.getOrder());
			values.put("function", action.getFunction());
			values.put("enable", action.isEnabled());
			// the extra's type depends on the action's function code
			switch (action.getFunction()) {
			case 4: {
				StringPair titleDetail = (StringPair) action.getExtra();
				// For most functions param_type holds the action's level. Functions 13, 14, 16, 23
				// and 25 put a code from the extra there instead.
				values.put("param_type", action.getLevel());
				values.put("param_title", titleDetail.getFirst());
				values.put("param_detail", titleDetail.getSecond());
				break;
			}
			case 5:
			case 51:
			case 52: {
				Receiver receiver = (Receiver) action.getExtra();
				values.put("param_type", action.getLevel());
				values.put("param_title",
						receiver.getLabel());
				// The label goes in the title and the CSV form in the detail. queryActions
				// rebuilds the Receiver only when both columns are non-null.
				values.put("param_detail",
						receiver.toCsv());
				break;
			}
			case 8:
			case 17: {
				GeoFence gf = (GeoFence) action.getExtra();
				values.put("param_type", action.getLevel());
				values.put("param_title", gf.getName());
				// Longitude goes in param_1 and latitude in param_2; both readers take them back
				// in that order with getDouble.
				values.put("param_1",
						gf.getLongitude());
				values.put("param_2",
						gf.getLatitude());

				// Only a non-zero navigationApp writes param_detail, and the readers turn any stored
				// value into 1 and NULL into 0. So a navigationApp of 2 reads back as 1, not 2.
				if (gf.getNavigationApp() != 0) {
					values.put("param_detail", "1");
				}
				break;
			}
			case 6:
			case 7:
			case 11: {

				ApiError error = (ApiError) action.getExtra();
				values.put("param_type", action.getLevel());
				values.put("param_title",
						error.getContact());
				values.put("param_detail",
						error.getMessage());
				// For function 11, queryActions reads back only the contact and the name; the
				// stored message and level are not restored.
				values.put("param_1", error.getName());
				break;
			}
			case 13: {
				RequestInfo info = (RequestInfo) action.getExtra();
				// The request's method code takes the place of the level in param_type, and
				// queryActions passes it back as the first RequestInfo argument.
				values.put("param_type", info.getMethodCode());
				values.put("param_title",
						info.getUrl());
				values.put("param_detail",
						info.getParams());
				values.put("param_1",
						info.getJsonFlag());
				break;
			}
			case 14: {

				DeviceInfo info = (DeviceInfo) action.getExtra();
				// Reading back gives DeviceInfo(id, name, type, null, firmware, null), so only
				// these four stored fields are restored.
				values.put("param_type", info.clickPattern);
				values.put("param_title",
						info.deviceName);
				values.put("param_detail", info.id);
				values.put("param_1", info.firmware);
				break;
			}
			case 16:
			case 23: {
				TypedEvent te = (TypedEvent) action.getExtra();

				values.put("param_type", te.getCode());
				values.put("param_title", te.getSpec());
				values.put("param_detail", te.getId());
				// The colour is stored as text, for example 255 becomes "255".
				values.put("param_1", te.getBulbColor()
						+ "");

				break;
			}
			case 18: {
				WemoInfo wemo = (WemoInfo) action.getExtra();
				values.put("param_type", action.getLevel());
				// Only the JSON text is stored; queryActions builds a new WemoInfo from it.
				values.put("param_title",
						wemo.getJson());
				break;
			}
			case 20: {
				ValuePair pair = (ValuePair) action.getExtra();
				values.put("param_type", action.getLevel());
				values.put("param_title",
						pair.getFirst());
				values.put("param_detail",
						pair.getSecond());
				break;
			}
			case 22: {
				// For this function the extra itself is the string, stored as the title.
				String uuid = (String) action.getExtra();
				values.put("param_type", action.getLevel());
				values.put("param_title", uuid);
				break;
			}
			case 25: {
				ThermostatMode mode = (ThermostatMode) action.getExtra();
				// The scale fills param_type. Reading back calls ThermostatMode(mode, label, id,
				// scale, temperature), so the argument order differs from the order written here.
				values.put("param_type", mode.getScale());
				values.put("param_title",
						mode.getLabel());
				values.put("param_detail",
						mode.getId());
				values.put("param_1",
						mode.getMode());
				values.put("param_2",
						mode.getTemperature());
				break;
			}
			default: {
				// Functions not listed keep only the level; queryActions leaves their extra null.
				values.put("param_type", action.getLevel());
				break;
			}
			}

			synchronized (mDatabase) {
				// insertOrThrow raises SQLException on a failed insert, for example a constraint
				// violation, which turns into -4 instead of a silent failure.
				mDatabase.insertOrThrow("table_action_s", null, values);
			}
		} catch (SQLException e) {
			Logger.debug(LOG_TAG, "Insert action: " + e.getMessage());
			return -4;
		}

		return 0;
	}

	/**
	 * With a non-null action, removes only rows matching the given address plus the action's click
	 * and function. With a null action, removes every action of the address. The address comes
	 * from the parameter, not from the action.
	 */
	public int deleteAction(String address, Action action) {
		if (TextUtils.isEmpty(address)) {
			Logger.debug(LOG_TAG, "delete: address is empty");
			return -1;
		}

		if (mDatabase == null) {
			Logger.debug(LOG_TAG, "db is null");
			return -2;
		}

		synchronized (mDatabase) {
			mDatabase.beginTransaction();
			try {
				if (action != null) {
					Logger.debug(LOG_TAG, "delete: " + address + ", "
							+ Integer.toString(action.getOrder()) + ", "
							+ Integer.toString(action.getFunction()));

					mDatabase
							.execSQL(
									"DELETE FROM table_action_s WHERE device_address = ? AND click = ? AND function = ?",
									new String[] { address,
											action.getOrder() + "",
											action.getFunction() + "" });
				} else {
					Logger.debug(LOG_TAG, "delete all: " + address);
					mDatabase.execSQL("DELETE FROM table_action_s WHERE device_address = ?",
							new String[] { address });
				}

				mDatabase.setTransactionSuccessful();
			} catch (SQLException e) {
				Logger.debug(LOG_TAG, "Delete click:" + e.getMessage());
				return -4;
			} finally {
				mDatabase.endTransaction();
			}
		}

		return 0;
	}

	/**
	 * The address comes from the action itself. The delete and the insert run as separate
	 * operations, so when the insert fails the earlier row is already gone. Either failure returns
	 * -1; the specific code is only logged.
	 */
	public int replaceAction(Action action) {
		String address = action.getDeviceAddress();

		if (deleteAction(address, action) != 0) {
			Logger.error(LOG_TAG, "delete failed");
		} else if (insertAction(address, action) != 0) {
			Logger.error(LOG_TAG, "insert failed");
		} else {
			return 0;
		}

		return -1;
	}

	/**
	 * Changes only param_title of rows matching the action's address, click and function. What the
	 * title means depends on the function, for example the device name for 14 or the uuid for 22.
	 */
	public int updateActionTitle(Action action, String title) {
		if (action == null) {
			return -1;
		}

		if (mDatabase == null) {
			return -2;
		}

		synchronized (this) {
			mDatabase.beginTransaction();
			try {
				mDatabase
						.execSQL(
								"UPDATE table_action_s SET param_title = ? WHERE device_address = ? AND click = ? AND function = ?",
								new String[] { title,
										action.getDeviceAddress(),
										action.getOrder() + "",
										action.getFunction() + "" });
				mDatabase.setTransactionSuccessful();
			} catch (SQLException e) {
				Logger.debug(LOG_TAG, "change action Feedback:" + e.getMessage());
				return -4;
			} finally {
				mDatabase.endTransaction();
			}
		}
		return 0;
	}

	/**
	 * Appends to the caller's list without clearing it, ordered by click ascending. Rows added
	 * before a failure stay in the list.
	 */
	public int queryActions(String qmoteId, ArrayList<Action> actions) {
		if (TextUtils.isEmpty(qmoteId) || actions == null) {
			return -1;
		}

		if (mDatabase == null) {
			return -2;
		}

		Cursor cursor = null;
		try {

			synchronized (mDatabase) {
				cursor = mDatabase.rawQuery("SELECT * FROM table_action_s WHERE device_address = ? ORDER BY click ASC",
						new String[] { qmoteId });
			}

			if (cursor == null) {
				return -3;
			}
			if (cursor.moveToFirst()) {
				int click, method;
				boolean enable;
				int type;
				while (!cursor.isAfterLast()) {
					click = cursor.getInt(cursor.getColumnIndex("click"));
					method = cursor.getInt(cursor.getColumnIndex("function"));
					// Any non-zero stored value means enabled.
					enable = (cursor.getInt(cursor.getColumnIndex("enable")) != 0) ? true : false;
					// param_type is read for every row; what it means depends on the function
					// code.
					type = cursor.getInt(cursor.getColumnIndex("param_type"));

					Object param = null;
					switch (method) {
					case 4: {
						String title = cursor.getString(cursor
								.getColumnIndex("param_title"));
						String detail = cursor.getString(cursor
								.getColumnIndex("param_detail"));

						param = new StringPair(title, detail);
						break;
					}
					case 5:
					case 51:
					case 52: {
						String label = cursor.getString(cursor
								.getColumnIndex("param_title"));
						String ids = cursor.getString(cursor
								.getColumnIndex("param_detail"));
						if (label != null && ids != null) {
							param = new Receiver(label, ids);
						}
						break;
					}
					case 8: {
						String title = cursor.getString(cursor
								.getColumnIndex("param_title"));
						String selected = cursor.getString(cursor
								.getColumnIndex("param_detail"));
						double longi = cursor
								.getDouble(cursor
										.getColumnIndex("param_1"));
						double lati = cursor.getDouble(cursor
								.getColumnIndex("param_2"));
						// A stored param_detail of NULL gives a navigation app of 0; any other
						// value gives 1.
						param = new GeoFence(title, longi, lati,
								selected == null ? 0 : 1);

						break;
					}
					case 6:
					case 7: {
						String contact = cursor.getString(cursor
								.getColumnIndex("param_title"));
						String message = cursor.getString(cursor
								.getColumnIndex("param_detail"));
						String name = cursor.getString(cursor
								.getColumnIndex("param_1"));

						// For 6 and 7 the stored level is passed back as the contact type, the first
						// argument.
						param = new ApiError(type, contact, name, message);
						break;
					}
					case 11: {
						String contact = cursor.getString(cursor
								.getColumnIndex("param_title"));
						String name = cursor.getString(cursor
								.getColumnIndex("param_1"));

						// The contact type is always rebuilt as 0 and the message as empty for
						// this function.
						param = new ApiError(0, contact, name, "");
						break;
					}
					case 13: {
						String url = cursor.getString(cursor
								.getColumnIndex("param_title"));
						String params = cursor.getString(cursor
								.getColumnIndex("param_detail"));
						String jsonFlag = cursor.getString(cursor
								.getColumnIndex("param_1"));

						param = new RequestInfo(type, url, params, jsonFlag);
						break;
					}
					case 17: {
						String name = cursor.getString(cursor
								.getColumnIndex("param_title"));
						String selected = cursor.getString(cursor
								.getColumnIndex("param_detail"));
						double longi = cursor
								.getDouble(cursor
										.getColumnIndex("param_1"));
						double lati = cursor.getDouble(cursor
								.getColumnIndex("param_2"));

						param = new GeoFence(name, longi, lati,
								selected == null ? 0 : 1);

						break;
					}
					case 14: {

						String name = cursor.getString(cursor
								.getColumnIndex("param_title"));
						String id = cursor.getString(cursor
								.getColumnIndex("param_detail"));
						String firmware = cursor.getString(cursor
								.getColumnIndex("param_1"));

						// Only id, name, click pattern and firmware come back; the other two
						// fields are null.
						param = new DeviceInfo(id, name, type, null, firmware, null);
						break;
					}
					case 16:
					case 23: {
						String spec = cursor.getString(cursor
								.getColumnIndex("param_title"));
						String uuid = cursor.getString(cursor
								.getColumnIndex("param_detail"));
						String colorText = cursor.getString(cursor
								.getColumnIndex("param_1"));
						// insertAction stores the colour as getBulbColor() + "", so a null colour
						// arrives here as the text "null" and is turned back into null. A NULL
						// param_1 makes equals throw, and the whole query then returns -5.
						Integer bulbColor = (colorText.equals("null") ? null
								: Integer.valueOf(colorText));

						param = new TypedEvent(type, spec, uuid, bulbColor);
						break;
					}
					case 18: {
						String json = cursor.getString(cursor
								.getColumnIndex("param_title"));
						param = new WemoInfo(json);
						break;
					}
					case 20: {
						String first = cursor.getString(cursor
								.getColumnIndex("param_title"));
						String second = cursor.getString(cursor
								.getColumnIndex("param_detail"));

						param = new ValuePair(first, second);
						break;
					}
					case 22: {
						String uuid = cursor.getString(cursor
								.getColumnIndex("param_title"));
						param = uuid;
						break;
					}
					case 25: {
						String name = cursor.getString(cursor
								.getColumnIndex("param_title"));
						String id = cursor.getString(cursor
								.getColumnIndex("param_detail"));
						String mode = cursor.getString(cursor
								.getColumnIndex("param_1"));
						String temp = cursor.getString(cursor
								.getColumnIndex("param_2"));

						param = new ThermostatMode(mode, name, id, type, temp);
						break;
					}
					}

					// type is passed as the action's level for every function. For 13, 14, 16, 23
					// and 25 the level read back is therefore the extra's code, not the original
					// level. Functions with no case get a null extra.
					actions.add(new Action(qmoteId, click, method, enable, type,
							param));

					cursor.moveToNext();
				}
			}
			cursor.close();
		} catch (SQLException e) {
			Logger.error(LOG_TAG, "Query action:" + e.getMessage());
			return -4;
		} catch (Exception e) {
			Logger.error(LOG_TAG, "Query action:" + e.getMessage());
			// Covers non-SQL failures such as the NullPointerException for a NULL colour or a
			// NumberFormatException from Integer.valueOf; these give -5.
			return -5;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return 0;
	}

	/**
	 * The caller's Action object is not modified, for example isEnabled() true stores "0". The
	 * object then disagrees with the database until the actions are queried again.
	 */
	public int setActionEnabled(Action action) {
		if (action == null) {
			return -1;
		}

		if (mDatabase == null) {
			return -2;
		}

		synchronized (this) {
			mDatabase.beginTransaction();
			try {
				// stores the opposite of the action's current enable state
				mDatabase
						.execSQL(
								"UPDATE table_action_s SET enable = ? WHERE device_address = ? AND click = ? AND function = ?",
								new String[] {
										action.isEnabled() ? "0" + ""
												: "1" + "",
										action.getDeviceAddress(),
										action.getOrder() + "",
										action.getFunction() + "" });
				mDatabase.setTransactionSuccessful();
			} catch (SQLException e) {
				Logger.debug(LOG_TAG, "enable action:" + e.getMessage());
				return -4;
			} finally {
				mDatabase.endTransaction();
			}
		}
		return 0;
	}

	/**
	 * Builds a JSON string of the shape {"bd_address", "mobile_type", "config": {name, find_phone,
	 * feedback, action: [...]}}. It returns null for an empty address or a missing database. It
	 * also returns null, after logging, on any exception.
	 */
	public String getConfig(String qmoteId) {
		String config = null;

		if (TextUtils.isEmpty(qmoteId)) {
			return null;
		}

		Logger.debug(LOG_TAG, "getConfig: " + qmoteId);

		if (mDatabase == null) {
			return null;
		}

		Cursor actionCursor = null;
		Cursor deviceCursor = null;
		try {

			// Both queries run under one lock, so they see the tables without a writer that locks
			// mDatabase running between them.
			synchronized (mDatabase) {
				actionCursor = mDatabase.rawQuery("SELECT * FROM table_action_s WHERE device_address = ? ORDER BY click ASC",
						new String[] { qmoteId });

				deviceCursor = mDatabase.rawQuery("SELECT * FROM table_device WHERE address = ?",
						new String[] { qmoteId });
			}

			if (deviceCursor != null && actionCursor != null) {
				JSONArray action_array = null;
				JSONObject action_pair = null;
				JSONObject action_config = new JSONObject();

				int click = 0, function = 0, type = 0, enable = 0;
				// With no device row, config gets no name, find_phone or feedback keys, but the
				// actions are still added.
				if (deviceCursor.moveToFirst()) {
					String name = deviceCursor.getString(deviceCursor
							.getColumnIndex("name"));
					int find_phone = deviceCursor.getInt(deviceCursor
							.getColumnIndex("find_phone"));
					int feedback = deviceCursor.getInt(deviceCursor
							.getColumnIndex("feedback"));

					action_config.put("name", name);
					action_config.put("find_phone", find_phone);
					action_config.put("feedback", feedback);
				}

				// The action key is added only when at least one action row exists.
				if (actionCursor.moveToFirst()) {
					action_array = new JSONArray();

					// These values are reused across rows, but every case that writes one assigns
					// it from the current row first.
					String extra1 = "";
					String extra2 = "";
					String extra3 = "";
					String extra4 = "";

					while (!actionCursor.isAfterLast()) {
						action_pair = new JSONObject();
						click = actionCursor
								.getInt(actionCursor
										.getColumnIndex("click"));
						function = actionCursor
								.getInt(actionCursor
										.getColumnIndex("function"));
						enable = actionCursor
								.getInt(actionCursor
										.getColumnIndex("enable"));
						type = actionCursor
								.getInt(actionCursor
										.getColumnIndex("param_type"));

						action_pair.put("click", click);
						action_pair.put("function", function);
						action_pair.put("enable", enable);
						action_pair.put("param_type", type);

						// Each function exports the columns its stored extra uses. Functions with
						// no case export only click, function, enable and param_type. A NULL
						// column read by getString makes org.json's put drop that key, so a null
						// value is omitted rather than written as a JSON null.
						switch (function) {
						case 4:
						case 5:
						case 20:
						case 51:
						case 52: {
							extra1 = actionCursor
									.getString(actionCursor
											.getColumnIndex("param_title"));
							extra2 = actionCursor
									.getString(actionCursor
											.getColumnIndex("param_detail"));

							action_pair.put("param_title", extra1);
							action_pair.put("param_detail", extra2);
							break;
						}
						case 6:
						case 7:
						case 13:
						case 14:
						case 16:
						case 23: {
							extra1 = actionCursor
									.getString(actionCursor
											.getColumnIndex("param_title"));
							extra2 = actionCursor
									.getString(actionCursor
											.getColumnIndex("param_detail"));
							extra3 = actionCursor
									.getString(actionCursor
											.getColumnIndex("param_1"));

							action_pair.put("param_title", extra1);
							action_pair.put("param_detail", extra2);
							action_pair.put("param_1", extra3);
							break;
						}
						case 8:
						case 17:
						case 25: {

							extra1 = actionCursor
									.getString(actionCursor
											.getColumnIndex("param_title"));
							extra2 = actionCursor
									.getString(actionCursor
											.getColumnIndex("param_detail"));
							extra3 = actionCursor
									.getString(actionCursor
											.getColumnIndex("param_1"));
							// getString on a stored number returns its text form, so the
							// coordinates and temperature go out as JSON strings.
							extra4 = actionCursor
									.getString(actionCursor
											.getColumnIndex("param_2"));

							action_pair.put("param_title", extra1);
							action_pair.put("param_1", extra3);
							action_pair.put("param_2", extra4);
							// param_detail is added only when it is non-null; for a geofence row a
							// NULL value means the navigation app is off.
							if (extra2 != null) {
								action_pair.put("param_detail", extra2);
							}

							break;
						}
						case 11: {
							extra1 = actionCursor
									.getString(actionCursor
											.getColumnIndex("param_title"));
							extra3 = actionCursor
									.getString(actionCursor
											.getColumnIndex("param_1"));

							action_pair.put("param_title", extra1);
							action_pair.put("param_1", extra3);
							break;
						}
						case 18:
						case 22: {
							action_pair.put("param_title", actionCursor
									.getString(actionCursor
											.getColumnIndex("param_title")));
							break;
						}
						}
						action_array.put(action_pair);
						actionCursor.moveToNext();
					}
					action_config.put("action", action_array);
				}
				// The cursors are closed here once reading is done, and the finally block closes
				// them on the exception paths as well.
				deviceCursor.close();
				actionCursor.close();

				action_pair = new JSONObject();
				action_pair.put("bd_address", qmoteId);
				action_pair.put("mobile_type", "android");
				action_pair.put("config", action_config);

				// toString gives compact JSON with no whitespace; this string is the method's only
				// non-null result.
				config = action_pair.toString();
			}

		} catch (SQLException e) {
			Logger.debug(LOG_TAG, "getConfig:" + e.getMessage());
		} catch (Exception e) {
			Logger.debug(LOG_TAG, "getConfig:" + e.getMessage());
		} finally {
			if (actionCursor != null)
				actionCursor.close();
			if (deviceCursor != null)
				deviceCursor.close();
		}
		return config;
	}
}
