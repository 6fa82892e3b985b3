/*
 * Stores map shapes in one SQLite table named shapes and reads them back, each row holding a
 * GeoJSON feature collection with its bounding box and center. One shared instance comes from the
 * Companion SingletonHolder, whose creator opens a writable database through ShapeDbHelper on the
 * application context; every method uses that one db handle. Saving goes through insertShape,
 * listing through queryShapes, which reads metadata but not the GeoJSON, and loadFeatureCollection
 * reparses the stored GeoJSON. Deleting expands temporary shapes to their children by parentId and
 * removes all rows in one transaction.
 */
package com.miberen.mapapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ComparatorList;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;

public final class FeatureStore {

	/**
	 * Holds the shared store; the first getInstance call builds it with CompanionCreator.
	 */
	public static final Companion Companion = new Companion(null);

	public static final class Companion extends SingletonHolder<FeatureStore, Context> {
		private Companion() {
			super(CompanionCreator.INSTANCE);
		}

		public Companion(DefaultConstructorMarker $constructor_marker) {
			this();
		}
	}

	/**
	 * ctx is only used by the call that creates the store; later calls return the existing store
	 * and ignore it.
	 */
	public static FeatureStore getInstance(Context ctx) {
		return Companion.getInstance(ctx);
	}

	private final Context appContext;
	private final SQLiteDatabase db;
	/**
	 * Columns read by queryShapes; geojson is left out so listing shapes does not load each
	 * shape's full GeoJSON text.
	 */
	private static final String[] BASIC_COLUMNS =
			{"_id", "name", "desc", "time", "cLat", "cLon", "bbox", "parentId", "itemType", "global_id"};
	private static final String[] FULL_COLUMNS =
			{"_id", "name", "desc", "time", "cLat", "cLon", "bbox", "geojson", "parentId", "itemType", "global_id"};

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails; parentId, itemType and
	 * global_id are never set here, so they take the schema defaults -1, 0 and -1.
	 */
	private final long insertShape(String geoJson, BBox bbox, String name, String desc) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		if (desc != null) {
			values.put("desc", desc);
		}

		values.put("time", System.currentTimeMillis());
		// bbox.center fills this point, and its coordinates are stored as cLat/cLon so a shape's
		// location is known without parsing geojson.
		AGeoPoint center = new AGeoPoint();
		bbox.center(center);
		values.put("cLat", center.getLatitude());
		values.put("cLon", center.getLongitude());
		values.put("bbox", bbox.serialize());
		values.put("geojson", geoJson);
		return this.db.insert("shapes", "name", values);
	}

	/**
	 * desc may be null and is then left out, so the column stays NULL; getBounds supplies the bbox
	 * and center stored with the row.
	 */
	public final long saveFeatureCollection(FeatureCollection featureCollection, String name, String desc) throws JSONException {
		Intrinsics.checkParameterIsNotNull(featureCollection, "featureCollection");
		Intrinsics.checkParameterIsNotNull(name, "name");
		String geoJson = featureCollection.toGeoJson().toString();
		Intrinsics.checkExpressionValueIsNotNull((Object) geoJson, "featureCollection.toGeoJson().toString()");
		return this.insertShape(geoJson, featureCollection.getBounds(), name, desc);
	}

	/**
	 * Returns null when no row has this id or the query yields no cursor; otherwise ctx is passed
	 * to GeoJsonParser to rebuild the collection.
	 */
	public final FeatureCollection loadFeatureCollection(Context ctx, long shapeId) throws JSONException {
		Cursor cursor = this.db.query("shapes", new String[]{"_id", "geojson"}, "_id=?", new String[]{String.valueOf(shapeId)}, (String) null, (String) null, (String) null, (String) null);
		if (cursor != null) {
			Closeable closeable = (Closeable) cursor;
			Throwable error = (Throwable) null;
			// This try/catch/finally mirrors Kotlin's use: closeFinally closes the cursor on every
			// exit, including the early return, and adds a close failure as suppressed to an error
			// already thrown.
			try {
				Cursor cs = (Cursor) closeable;
				if (cs.moveToFirst()) {
					String geoJsonString = cs.getString(cs.getColumnIndex("geojson"));
					GeoJsonParser parser = new GeoJsonParser();
					Intrinsics.checkExpressionValueIsNotNull(geoJsonString, "geoJsonString");
					return parser.parse(ctx, geoJsonString);
				}
			} catch (Throwable t) {
				error = t;
				throw t;
			} finally {
				CloseableKt.closeFinally(closeable, error);
			}

		}
		return null;
	}

	public final ShapeInfo getShapeById(long id) {
		// _id is the primary key, so at most one row matches; an empty list becomes null.
		ArrayList<ShapeInfo> shapes = this.queryShapes("_id =?", new String[]{String.valueOf(id)}, (String) null, (String) null);
		return !shapes.isEmpty() ? shapes.get(0) : null;
	}

	/**
	 * Maps each row of the filtered query to a ShapeInfo; a null sortOrder means newest id first
	 * and limit is passed on as SQLite LIMIT text. Any exception is logged and the rows read so
	 * far are returned, so a failing query gives an empty or partial list rather than an error.
	 */
	public final ArrayList<ShapeInfo> queryShapes(String selection, String[] selectionArgs, String sortOrder, String limit) {
		ArrayList shapeInfos = new ArrayList();

		try {
			String s = sortOrder != null ? sortOrder : "_id DESC";
			Cursor cs = this.db.query("shapes", BASIC_COLUMNS, selection, selectionArgs, (String) null,
					(String) null, s, limit);
			if (cs != null) {
				Closeable closeable = (Closeable) cs;
				Throwable error = (Throwable) null;

				try {
					Cursor cursor = (Cursor) closeable;

					while (true) {
						if (!cursor.moveToNext()) {
							break;
						}

						long id = cursor.getLong(cursor.getColumnIndex("_id"));
						String name = cursor.getString(cursor.getColumnIndex("name"));
						String desc = cursor.getString(cursor.getColumnIndex("desc"));
						long time = cursor.getLong(cursor.getColumnIndex("time"));
						// The empty provider name is fine here because the Location only carries
						// the stored center.
						Location center = new Location("");
						center.setLatitude(cursor.getDouble(cursor.getColumnIndex("cLat")));
						center.setLongitude(cursor.getDouble(cursor.getColumnIndex("cLon")));
						int itemType = cursor.getInt(cursor.getColumnIndex("itemType"));
						long parentId = cursor.getLong(cursor.getColumnIndex("parentId"));
						int index = cursor.getColumnIndex("global_id");
						// global_id defaults to -1 for rows that never set it.
						long sourceId = cursor.getLong(index);
						// itemType 1 marks a temporary shape; any other value, including the
						// default 0, is permanent.
						boolean temporary = itemType == 1;
						ShapeInfo info = new ShapeInfo(id, name, time, desc, temporary);
						info.setLocation(center);
						info.temporary = temporary;
						info.parentId = parentId;
						info.sourceId = sourceId;
						shapeInfos.add(info);
					}
				} catch (Throwable t) {
					error = t;
					throw t;
				} finally {
					CloseableKt.closeFinally(closeable, error);
				}
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
		return shapeInfos;
	}

	/**
	 * Ids with no row are skipped, so the result can be shorter than ids; order follows ids, and a
	 * repeated id gives a repeated entry.
	 */
	public final ArrayList<ShapeInfo> getShapes(long[] ids) {
		Intrinsics.checkParameterIsNotNull(ids, "ids");
		ArrayList<ShapeInfo> shapes = new ArrayList<>();
		// endTransaction in finally runs even if a lookup throws, and the transaction is then not
		// marked successful.
		this.db.beginTransaction();

		try {
			for (long id : ids) {
				ShapeInfo info = this.getShapeById(id);
				if (info != null) {
					shapes.add(info);
				}
			}

			this.db.setTransactionSuccessful();
		} finally {
			this.db.endTransaction();
		}

		return shapes;
	}

	/**
	 * Null or empty input does nothing; temporary shapes pull in their children by parentId, and
	 * the children are deleted before their parents.
	 */
	public final void deleteShapes(List<ShapeInfo> shapes) {
		if (shapes != null && shapes.size() != 0) {
			ArrayList<ShapeInfo> toDelete = new ArrayList<>();
			ComparatorList<ShapeInfo> idsToDelete;
			// ShapeIdComparator compares entries only by id.
			idsToDelete = new ComparatorList<>((ComparatorList.ItemComparator) ShapeIdComparator.INSTANCE);

			for (ShapeInfo info : shapes) {
				if (info.temporary) {
					toDelete.add(info);
				} else {
					idsToDelete.add(info);
				}
			}

			// Children are looked up before the delete transaction starts, each through its own
			// query.
			if (toDelete.size() > 0) {
				for (ShapeInfo parent : toDelete) {
					Collection<ShapeInfo> children = this.getShapesByParent(parent.id);
					if (!children.isEmpty()) {
						idsToDelete.addAll(children);
					}
				}
			}

			ArrayList<Long> deletedIds = new ArrayList<>();
			String whereClause = "_id" + "=?";
			// Without setTransactionSuccessful, endTransaction rolls back, so a delete that throws
			// undoes every delete made so far.
			this.db.beginTransaction();

			try {
				// Children and non-temporary shapes go first, then the temporary parents.
				for (ShapeInfo info : idsToDelete) {
					this.db.delete("shapes", whereClause, new String[]{String.valueOf(info.id)});
					deletedIds.add(info.id);
				}

				for (ShapeInfo info : toDelete) {
					this.db.delete("shapes", whereClause, new String[]{String.valueOf(info.id)});
					deletedIds.add(info.id);
				}

				this.db.setTransactionSuccessful();
			} finally {
				this.db.endTransaction();
			}

		}
	}

	/**
	 * parentId defaults to -1, so passing -1 matches every row stored without a parent id.
	 */
	public final ArrayList<ShapeInfo> getShapesByParent(long parentId) {
		return queryShapes("parentId=?", new String[]{String.valueOf(parentId)}, (String) null, (String) null);
	}

	/**
	 * Rows are loaded first so deleteShapes can tell which shapes are temporary; ids with no row
	 * are dropped.
	 */
	public final void deleteShapesById(long[] wpIds) {
		Intrinsics.checkParameterIsNotNull(wpIds, "wpIds");
		this.deleteShapes((List) this.getShapes(wpIds));
	}

	/**
	 * Opens shape.db at schema version 1 and creates the shapes table on first open.
	 */
	private static final class ShapeDbHelper extends SQLiteOpenHelper {

		private static final int VERSION = 1;
		private static final String DB_NAME = "shape.db";

		public static final ShapeDbHelperCompanion Companion = new ShapeDbHelperCompanion(null);

		public ShapeDbHelper(Context ctx) {
			super(ctx, DB_NAME, null, VERSION);
			Intrinsics.checkParameterIsNotNull(ctx, "ctx");
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
			if (sqLiteDatabase == null) {
				Intrinsics.throwNpe();
			}
			// insertShape supplies every NOT NULL column; IF NOT EXISTS keeps this statement
			// harmless if the table is already there.
			sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS shapes (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name TEXT, " +
					"desc TEXT,time INTEGER,cLat DOUBLE NOT NULL, cLon DOUBLE NOT NULL,bbox TEXT NOT NULL, " +
					"geojson NOT NULL,parentId INTEGER DEFAULT -1,itemType INTEGER DEFAULT 0,global_id INTEGER DEFAULT -1);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
		}

		public static final class ShapeDbHelperCompanion {
			private ShapeDbHelperCompanion() {
			}

			public ShapeDbHelperCompanion(DefaultConstructorMarker $constructor_marker) {
				this();
			}
		}
	}

	/**
	 * Keeps the application context rather than the caller's, since the static instance outlives
	 * any single screen; getWritableDatabase opens or creates shape.db here, so the first
	 * getInstance call does disk work.
	 */
	private FeatureStore(Context context) {
		super();
		Context appContext = context.getApplicationContext();
		Intrinsics.checkExpressionValueIsNotNull((Object) appContext, "context.applicationContext");
		this.appContext = appContext;
		SQLiteDatabase database = (new ShapeDbHelper(this.appContext)).getWritableDatabase();
		Intrinsics.checkExpressionValueIsNotNull((Object) database, "ShapeManager.ShapeDBOpen\u2026his.ctx).writableDatabase");
		this.db = database;
	}

	public FeatureStore(Context context, DefaultConstructorMarker $constructor_marker) {
		this(context);
	}
}
