/*
 * Keeps a local SQLite copy of cloud listings in four tables that share one base column set:
 * personal files, lecture notes, books and public files, with the note and book tables adding
 * metadata columns. The save methods walk a JSON tree and flatten each nested contents array into
 * rows linked by parent id. The personal-file path also asks the shared HTTP instance to download
 * preview images. Reading takes two steps: a SELECT * loader maps each row by column position into
 * a flat list, then a build method regroups that list into a tree under the root parent value
 * "null". Every method that touches a table obtains the writable database itself.
 */
package com.zalrarex.intellimobile.copicloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The framework calls onCreate when the database file is new and onUpgrade when DATABASE_VERSION
 * is higher than the stored version.
 */
public class BD extends SQLiteOpenHelper {

	/**
	 * Raising this number makes onUpgrade run on the next open, and onUpgrade drops and recreates
	 * every table, so all cached rows are lost.
	 */
	final private static int DATABASE_VERSION = 2;
	final private static String DATABASE_NAME = "Copicloud";
	/**
	 * Table names. Filesystem, Lecturenote and Books are filled from JSON trees; PublicFilesystem
	 * is written row by row through addPublic.
	 */
	final private static String FILESYSTEM = "Filesystem";
	final private static String PUBLIC = "PublicFilesystem";
	final private static String LECTURENOTE = "Lecturenote";
	final private static String BOOKS = "Books";

	/**
	 * Column names shared by all four tables. Their order in each CREATE TABLE fixes the cursor
	 * indexes that the loaders read, so moving or inserting a column means renumbering the
	 * matching getString calls.
	 */
	final private static String DATE = "date";
	final private static String HAS_PDF_VERSION = "has_pdf_version";
	final private static String HAS_PREVIEW = "has_preview";
	final private static String ID = "id";
	final private static String IS_DOWNLOADABLE = "is_downloadable";
	final private static String IS_PRINTED = "is_printed";
	final private static String IS_READONLY = "is_readonly";
	final private static String IS_SHARED = "is_shared";
	final private static String MIMETYPE = "mimetype";
	final private static String NAME = "name";
	final private static String NUM_PAGES = "num_pages";
	final private static String PATH = "path";
	final private static String PARENT = "parent";
	final private static String PREVIEW_URL = "preview_url";
	final private static String SIZE = "size";
	final private static String TYPE = "type";
	final private static String UUID = "uuid";
	final private static String READY = "ready";
	final private static String LAST_UPDATE_DATE = "last_update_date";
	final private static String LECTURE_NOTE = "lecture_note";
	final private static String AUTHORS = "authors";
	final private static String CATEGORIES = "categories";
	final private static String CREATION_DATETIME = "creation_datetime";
	final private static String DESCRIPTION = "description";
	final private static String FORMATS = "formats";
	final private static String LAST_UPDATE_DATETIME = "last_update_datetime";
	final private static String VERSIONS = "versions";

	/**
	 * Shared HTTP singleton, used here only to request preview images while the personal
	 * filesystem is being saved.
	 */
	private HTTP http;
	/**
	 * Log tag used by the catch blocks that log an error and return normally instead of
	 * rethrowing.
	 */
	private String TAG = "NewCopicloud";

	/**
	 * Only the helper and the HTTP instance are set up here; the database file is opened by the
	 * first getWritableDatabase call.
	 */
	public BD(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		http = HTTP.getInstance();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Filesystem columns in index order: date 0, has_pdf_version 1, has_preview 2, id 3 and so
		// on up to uuid 16 and ready 17. getAllFiles relies on exactly this order. Every column is
		// TEXT, flags, page counts and sizes included, since they are stored as the strings
		// getString produces.
		String FS_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ FILESYSTEM
				+ " ("
				+ DATE
				+ " TEXT, "
				+ HAS_PDF_VERSION
				+ " TEXT, "
				+ HAS_PREVIEW
				+ " TEXT, "
				+ ID
				+ " TEXT NOT NULL, "
				+ IS_DOWNLOADABLE
				+ " TEXT, "
				+ IS_PRINTED
				+ " TEXT, "
				+ IS_READONLY
				+ " TEXT, "
				+ IS_SHARED
				+ " TEXT, "
				+ MIMETYPE
				+ " TEXT, "
				+ NAME
				+ " TEXT, "
				+ NUM_PAGES
				+ " TEXT, "
				+ PARENT
				+ " TEXT, "
				+ PATH
				+ " TEXT, "
				+ PREVIEW_URL
				+ " TEXT, "
				+ SIZE
				+ " TEXT, "
				+ TYPE
				+ " TEXT, "
				+ UUID
				+ " TEXT, "
				+ READY
				+ " TEXT, PRIMARY KEY("
				+ ID
				+ "))";
		
		// Lecturenote repeats the seventeen base columns (indexes 0 to 16) without ready, then
		// adds last_update_date 17, lecture_note 18, authors 19, categories 20, creation_datetime
		// 21, description 22, formats 23, last_update_datetime 24 and versions 25, which is the
		// layout getAllNotes reads. lecture_note, categories, formats and versions hold JSON text.
		String NOTE_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ LECTURENOTE + " ("
				+ DATE + " TEXT, "
				+ HAS_PDF_VERSION + " TEXT, "
				+ HAS_PREVIEW + " TEXT, "
				+ ID + " TEXT NOT NULL, "
				+ IS_DOWNLOADABLE + " TEXT, "
				+ IS_PRINTED + " TEXT, "
				+ IS_READONLY + " TEXT, "
				+ IS_SHARED + " TEXT, "
				+ MIMETYPE + " TEXT, "
				+ NAME + " TEXT, "
				+ NUM_PAGES + " TEXT, "
				+ PARENT + " TEXT, "
				+ PATH + " TEXT, "
				+ PREVIEW_URL + " TEXT, "
				+ SIZE + " TEXT, "
				+ TYPE + " TEXT, "
				+ UUID + " TEXT, "
				+ LAST_UPDATE_DATE + " TEXT, "
				+ LECTURE_NOTE + " TEXT, "
				+ AUTHORS + " TEXT, "
				+ CATEGORIES + " TEXT, "
				+ CREATION_DATETIME + " TEXT, "
				+ DESCRIPTION + " TEXT, "
				+ FORMATS + " TEXT, "
				+ LAST_UPDATE_DATETIME + " TEXT, "
				+ VERSIONS + " TEXT, "
				+ "PRIMARY KEY("
				+ ID
				+ "))";
		
		// Books has the same layout as Lecturenote, so both tables map onto CopiNote with
		// identical index reads.
		String BOOKS_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ BOOKS + " ("
				+ DATE + " TEXT, "
				+ HAS_PDF_VERSION + " TEXT, "
				+ HAS_PREVIEW + " TEXT, "
				+ ID + " TEXT NOT NULL, "
				+ IS_DOWNLOADABLE + " TEXT, "
				+ IS_PRINTED + " TEXT, "
				+ IS_READONLY + " TEXT, "
				+ IS_SHARED + " TEXT, "
				+ MIMETYPE + " TEXT, "
				+ NAME + " TEXT, "
				+ NUM_PAGES + " TEXT, "
				+ PARENT + " TEXT, "
				+ PATH + " TEXT, "
				+ PREVIEW_URL + " TEXT, "
				+ SIZE + " TEXT, "
				+ TYPE + " TEXT, "
				+ UUID + " TEXT, "
				+ LAST_UPDATE_DATE + " TEXT, "
				+ LECTURE_NOTE + " TEXT, "
				+ AUTHORS + " TEXT, "
				+ CATEGORIES + " TEXT, "
				+ CREATION_DATETIME + " TEXT, "
				+ DESCRIPTION + " TEXT, "
				+ FORMATS + " TEXT, "
				+ LAST_UPDATE_DATETIME + " TEXT, "
				+ VERSIONS + " TEXT, "
				+ "PRIMARY KEY("
				+ ID
				+ "))";
		
		// PublicFilesystem has only the seventeen base columns, ending with uuid at 16 and with no
		// ready column, which matches getAllPublic.
		String PUBLIC_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ PUBLIC
				+ " ("
				+ DATE
				+ " TEXT, "
				+ HAS_PDF_VERSION
				+ " TEXT, "
				+ HAS_PREVIEW
				+ " TEXT, "
				+ ID
				+ " TEXT NOT NULL, "
				+ IS_DOWNLOADABLE
				+ " TEXT, "
				+ IS_PRINTED
				+ " TEXT, "
				+ IS_READONLY
				+ " TEXT, "
				+ IS_SHARED
				+ " TEXT, "
				+ MIMETYPE
				+ " TEXT, "
				+ NAME
				+ " TEXT, "
				+ NUM_PAGES
				+ " TEXT, "
				+ PARENT
				+ " TEXT, "
				+ PATH
				+ " TEXT, "
				+ PREVIEW_URL
				+ " TEXT, "
				+ SIZE
				+ " TEXT, "
				+ TYPE
				+ " TEXT, "
				+ UUID
				+ " TEXT, PRIMARY KEY("
				+ ID
				+ "))";
		// All four statements use IF NOT EXISTS, so onCreate can run again without error on tables
		// that already exist; onUpgrade depends on this.
		db.execSQL(FS_TABLE);
		db.execSQL(NOTE_TABLE);
		db.execSQL(BOOKS_TABLE);
		db.execSQL(PUBLIC_TABLE);

	}

	/**
	 * Ignores oldVersion and newVersion, so any version change ends with all four tables empty
	 * under the current schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// After each DROP, onCreate rebuilds only the table just dropped, because the other three
		// still exist and their CREATE statements do nothing.
		db.execSQL("DROP TABLE IF EXISTS " + FILESYSTEM);
		onCreate(db);
		db.execSQL("DROP TABLE IF EXISTS " + LECTURENOTE);
		onCreate(db);
		db.execSQL("DROP TABLE IF EXISTS " + BOOKS);
		onCreate(db);
		db.execSQL("DROP TABLE IF EXISTS " + PUBLIC);
		onCreate(db);
	}

	/**
	 * Inserts one row, copying the fields one by one. insert reports failure only through its
	 * return value, which is ignored here. A duplicate id violates the primary key and a null id
	 * violates NOT NULL; in both cases no row is written and no exception reaches the caller.
	 */
	public void addFile(CopiFile f){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DATE, f.date);
		values.put(HAS_PDF_VERSION, f.has_pdf_version);
		values.put(HAS_PREVIEW, f.has_preview); 
		values.put(ID, f.id); 
		values.put(IS_DOWNLOADABLE, f.is_downloadable);
		values.put(IS_PRINTED, f.is_printed);
		values.put(IS_READONLY, f.is_readonly);
		values.put(IS_SHARED, f.is_shared);
		values.put(MIMETYPE, f.mimetype); 
		values.put(NAME, f.name);
		values.put(NUM_PAGES, f.num_pages); 
		values.put(PARENT, f.parent); 
		values.put(PATH, f.path); 
		values.put(PREVIEW_URL, f.preview_url); 
		values.put(SIZE, f.size); 
		values.put(TYPE, f.type);
		values.put(UUID, f.uuid);
		values.put(READY, f.ready);

		// Inserting Row
		db.insert(FILESYSTEM, null, values);
		db.close(); // Closing database connection
	}

	/**
	 * Returns every Filesystem row as a flat CopiFile list in cursor order, with no ORDER BY. An
	 * empty table gives an empty list. On an exception the error is logged and the rows read so
	 * far are still returned, so callers cannot tell a failure from a short table.
	 */
	public ArrayList<CopiFile> getAllFiles() {

		ArrayList<CopiFile> tmp = new ArrayList<CopiFile>();
		CopiFile f;
		try{
			// Select All Query
			SQLiteDatabase db = getWritableDatabase();
			String query = "SELECT  * FROM " + FILESYSTEM;

			Cursor cursor = db.rawQuery(query, null);

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				// moveToFirst is false on an empty result, so the do-while body never runs on a
				// row that does not exist.
				do {
					f = new CopiFile();

					// The indexes follow the CREATE TABLE order; getString returns null for a NULL
					// column.
					f.date = cursor.getString(0);
					f.has_pdf_version = cursor.getString(1);
					f.has_preview= cursor.getString(2);
					f.id= cursor.getString(3);
					f.is_downloadable= cursor.getString(4);
					f.is_printed= cursor.getString(5);
					f.is_readonly= cursor.getString(6);
					f.is_shared= cursor.getString(7);
					f.mimetype= cursor.getString(8);   
					f.name= cursor.getString(9);
					f.num_pages= cursor.getString(10);
					f.parent= cursor.getString(11);
					f.path= cursor.getString(12);  
					f.preview_url= cursor.getString(13);   
					f.size= cursor.getString(14);
					f.type= cursor.getString(15); 
					f.uuid= cursor.getString(16);
					f.ready = cursor.getString(17);
					tmp.add(f);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}catch(Exception e){
			Log.d(TAG, "ERROR en getAllFiles"+e);
		}
		// return filesystem list
		return tmp;
	}

	/**
	 * Checks whether a Filesystem row has this id. Because id is the primary key, the count is 0
	 * or 1.
	 */
	public boolean existOnBD(String id){
		String selectquery = "SELECT id FROM " + FILESYSTEM + " WHERE id=?"; 
		SQLiteDatabase database = getWritableDatabase();
		// A null id leaves the parameter unbound, so it compares as NULL
		Cursor c = database.rawQuery(selectquery, id == null ? null : new String[]{id});
		// Only the row count is used; the selected id value is never read.
		int count = c.getCount();
		c.close();
		if (count > 0){
			return true;
		}else
			return false;

	}

	/**
	 * Removes only the row with this id. Rows whose parent is that id stay in the table, and
	 * buildFilesystem finds no parent for them and leaves them out of the tree.
	 */
	public boolean deleteItemFilesystem (String id){
		String deletequery = "DELETE FROM " + FILESYSTEM + " WHERE id=?"; 
		SQLiteDatabase database = getWritableDatabase();
		// A null id leaves the parameter unbound, so it compares as NULL. True when a row was deleted.
		SQLiteStatement c = database.compileStatement(deletequery);
		if (id != null) c.bindString(1, id);
		int deleted = c.executeUpdateDelete();
		c.close();
		if (deleted > 0){
			return true;
		}else
			return false;

	}

	// Updating single row
	public void modItemFilesystem(CopiFile f) {
		// Overwrites every column except id in the row whose id matches f.id. Every field is put,
		// so a null field in f clears that column. SQLite column names are case-insensitive, so
		// "ID" matches the id column. When no row matches, nothing changes and no error is raised.
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(DATE, f.date);
		values.put(HAS_PDF_VERSION, f.has_pdf_version);
		values.put(HAS_PREVIEW, f.has_preview); 
		values.put(IS_DOWNLOADABLE, f.is_downloadable);
		values.put(IS_PRINTED, f.is_printed);
		values.put(IS_READONLY, f.is_readonly);
		values.put(IS_SHARED, f.is_shared);
		values.put(MIMETYPE, f.mimetype); 
		values.put(NAME, f.name);
		values.put(NUM_PAGES, f.num_pages); 
		values.put(PARENT, f.parent); 
		values.put(PATH, f.path); 
		values.put(PREVIEW_URL, f.preview_url); 
		values.put(SIZE, f.size); 
		values.put(TYPE, f.type);
		values.put(UUID, f.uuid);
		values.put(READY, f.ready);

		// A null id leaves the parameter unbound, so it compares as NULL
		db.update(FILESYSTEM, values, "ID=?", f.id == null ? null : new String[]{f.id});
		db.close();
	}

	/**
	 * A null where clause deletes every row in Filesystem.
	 */
	public void deleteFilesystem() {
		SQLiteDatabase db = getWritableDatabase();
		
		db.delete(FILESYSTEM, null, null);
		db.close();
		
	}
	/**
	 * Replaces the cached tree with the one in json. The delete completes before saving starts, so
	 * if saving stops partway the table holds only the rows written up to that point.
	 */
	public void updateFilesystem(JSONObject json){
		try{
			deleteFilesystem();
			saveFileOnFilesystem(json);
		}catch(Exception e){
			Log.d(TAG, "Error en updateFilesystem "+e);
		}
	}
	/**
	 * Stores one JSON node and, for a directory, recurses into its contents. A node without a type
	 * key gets no fields. Its insert then fails on the null id, and the type check at the end
	 * throws; the catch logs this, and the node's children are not visited.
	 */
	public void saveFileOnFilesystem(JSONObject json) {

		// Local to each call, so every node decides on its own download.
		boolean haspreview = false;
		
		try{
			CopiFile f = new CopiFile();
			if( json.has("type") ){

				// Android's getString converts non-string JSON values to text, so booleans and
				// numbers arrive as strings such as "true" or "12", which suits the TEXT columns.
				if( json.has("date") ){ 
					f.date = json.getString("date");
				}
				if( json.has("id") ){ 
					f.id = json.getString("id"); 
				}
				if( json.has("is_downloadable") ){ 
					f.is_downloadable = json.getString("is_downloadable");
				}
				if( json.has("is_printed") )  { 
					f.is_printed = json.getString("is_printed"); 
				}
				if( json.has("is_readonly") ) { 
					f.is_readonly = json.getString("is_readonly");
				}
				if( json.has("is_shared") )   { 
					f.is_shared = json.getString("is_shared"); 
				}
				if( json.has("name") )        { 
					f.name        = json.getString("name");        
				}
				// getString turns a JSON null parent into the text "null". That is the root value
				// getFilesystem passes to buildFilesystem.
				if( json.has("parent") )      { 
					f.parent      = json.getString("parent");      
				}
				if( json.has("path") )        { 
					f.path        = json.getString("path");        
				}
				if( json.has("type") )        { 
					f.type        = json.getString("type");  
				}
				if( json.has("ready")){
					f.ready       = json.getString("ready");
				}
				// Directories keep only the common fields. File-only fields such as mimetype,
				// size, uuid and the preview fields stay null for them.
				if ( !f.type.equals("directory")){
					if( json.has("has_pdf_version")){ 
						f.has_pdf_version =json.getString("has_pdf_version"); 
					}
					if( json.has("has_preview") )    {
						f.has_preview = json.getString("has_preview");   
					}
					if( json.has("mimetype") )       {
						f.mimetype    = json.getString("mimetype");      
					}
					// The isNull test stores SQL NULL for a JSON null page count; getString alone
					// would store the text "null".
					if( json.has("num_pages") && !json.isNull("num_pages")) {
						f.num_pages= json.getString("num_pages");
					}else{
						f.num_pages= null;
					}
					if( json.has("preview_url") )    {
						f.preview_url = json.getString("preview_url");   
						haspreview = true;
					}
					// The download call is made as soon as the URL is read, before the row is
					// inserted, with a name built from the id: id 42 gives preview_42.png.
					if(haspreview){
						http.downloadCopiFile(f.preview_url,"preview_"+f.id+".png");  	
					}
					if( json.has("size") )           { 
						f.size  = json.getString("size");                
					}
					if( json.has("uuid") )           {
						f.uuid = json.getString("uuid");         
					}
				}
			}

			// The node's row is inserted before its children, so each directory goes in ahead of
			// its contents, which is the order the build methods need when rows are read back.
			addFile(f);
			if( f.type.equals("directory") ){
				if(json.has("contents")){
					// Each child is saved by its own call, which has its own catch, so a bad child
					// loses only itself and its subtree. An element that is not an object makes
					// getJSONObject throw here, which ends the remaining siblings.
					JSONArray array    = json.getJSONArray("contents");
					int length = array.length();
					if (length > 0){
						for(int i=0;i<length;i++) {
							saveFileOnFilesystem(array.getJSONObject(i));
						}
					}
				}
			}
		}catch (Exception e) {
			Log.d(TAG, "ERROR en saveFileOnFilesystem "+e);
		}
	}

	/**
	 * Loads all rows and builds the tree. On failure it returns an empty or partial list, never
	 * null.
	 */
	public ArrayList<CopiFile> getFilesystem() {

		ArrayList<CopiFile> filesystem = new ArrayList<CopiFile>();
		try{
			ArrayList<CopiFile> file_list = this.getAllFiles();
			// This is the string "null", not a Java null: top-level rows carry that text as their
			// parent.
			filesystem = this.buildFilesystem(file_list,"null");

		}catch (Exception e) {
			Log.d(TAG, "ERROR en get "+e);
		}
		return filesystem;
	}

	/**
	 * Este método obtiene la estructura del sistema de archivos de copicloud
	 * Matiene en hijos su estructura por medio del atributo content		
	 */
	public ArrayList<CopiFile> buildFilesystem(ArrayList<CopiFile> file_list, String root){
		// Makes one pass over the flat list and mutates its objects. Rows whose parent equals root
		// go into the returned list. Every other row joins the contents of the first row whose id
		// equals its parent, if that row is a directory. Example: A(id 1, parent "null",
		// directory) then B(id 2, parent 1, file) yields [A] with A.contents = [B]. Each directory
		// must come before its children, because visiting a directory gives it a new empty
		// contents list and drops any children attached earlier.
		CopiFile aux;
		ArrayList<CopiFile> fs = new ArrayList<CopiFile>();
		try{
		for (int i = 0; i < file_list.size(); i++) {
			aux = file_list.get(i);
			if(aux.parent.equals(root)) { 
				// Every directory gets a new list when visited, so an empty directory shows an
				// empty list rather than null.
				if(aux.type.equals("directory")){
					aux.contents=new ArrayList<CopiFile>();   
				}
				fs.add(aux);  
			}else{

				// This is a linear search for each row, so the build cost grows with the square of
				// the row count.
				CopiFile tmp=this.findParentWithID(aux.parent,file_list);

				if(aux.type.equals("directory")){
					aux.contents=new ArrayList<CopiFile>();   			
				}
				if(tmp != null){
					if(tmp.type.equals("directory")){
						if(tmp.contents==null){
							tmp.contents=new ArrayList<CopiFile>();
						}
						tmp.contents.add(aux);
					}
				}
			}
		}
		}catch (Exception e) {
			// A null parent or type makes the loop throw. The top-level rows gathered so far are
			// still returned.
			Log.d(TAG, "ERROR en build "+e);
		}
		return fs;
	}

	/**
	 * Este método busca por id el directorio padre 
	 * en la estructura de directorios
	 */
	public CopiFile findParentWithID(String parent_id,ArrayList<CopiFile> file_list){    
		// Returns the first row whose id equals parent_id, or null when none matches. A row with a
		// null id makes equals throw, and the build method's catch absorbs it.
		CopiFile tmp;
		for (int j = 0; j < file_list.size(); j++) {
			tmp = file_list.get(j);

			if(tmp.id.equals(parent_id)){
				return tmp;
			}
		}
		return null;
	}
	
	
	//--------------------------------------LECTURENOTE----------------------------------- 
	
	public void addNote(CopiNote f){
		// Writes the same base columns as addFile, without ready. Each extra column is put only
		// when its field is non-null, so missing ones stay NULL. JSON-valued fields are stored as
		// their toString text, which getAllNotes parses back. Exceptions are caught and logged
		// here, but a refused insert is still silent.
		try{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(DATE, f.date);
			values.put(HAS_PDF_VERSION, f.has_pdf_version);
			values.put(HAS_PREVIEW, f.has_preview); 
			values.put(ID, f.id); 
			values.put(IS_DOWNLOADABLE, f.is_downloadable);
			values.put(IS_PRINTED, f.is_printed);
			values.put(IS_READONLY, f.is_readonly);
			values.put(IS_SHARED, f.is_shared);
			values.put(MIMETYPE, f.mimetype); 
			values.put(NAME, f.name);
			values.put(NUM_PAGES, f.num_pages); 
			values.put(PARENT, f.parent); 
			values.put(PATH, f.path); 
			values.put(PREVIEW_URL, f.preview_url); 
			values.put(SIZE, f.size); 
			values.put(TYPE, f.type);
			values.put(UUID, f.uuid);
			if(f.last_update_date != null){
				values.put(LAST_UPDATE_DATE, f.last_update_date); 
			}
			if(f.lecture_note != null){
				values.put(LECTURE_NOTE, f.lecture_note.toString()); 
			}

			if(f.authors != null){
				values.put(AUTHORS, f.authors); 
			}
			if(f.categories != null){
				values.put(CATEGORIES, f.categories.toString());  
			}
			if(f.creation_datetime != null){
				values.put(CREATION_DATETIME, f.creation_datetime); 
			}
			if(f.description != null){
				values.put(DESCRIPTION, f.description); 
			}
			if(f.formats != null){
				values.put(FORMATS, f.formats.toString()); 
			}
			if(f.last_update_datetime != null){
				values.put(LAST_UPDATE_DATETIME, f.last_update_datetime); 
			}
			if(f.versions != null){
				values.put(VERSIONS, f.versions.toString());
			}
			// Inserting Row
			db.insert(LECTURENOTE, null, values);
			db.close(); // Closing database connection
		}catch(Exception e){
			Log.d(TAG, "ERROR addnote "+e);
		}
	}

	/**
	 * Reads Lecturenote rows by index and turns each JSON text column back into a JSONObject or
	 * JSONArray only when it is not NULL. Text that does not parse throws JSONException, which
	 * ends the loop; the notes read before it are returned.
	 */
	public ArrayList<CopiNote> getAllNotes() {

		ArrayList<CopiNote> tmp = new ArrayList<CopiNote>();
		CopiNote f;
		try{
			// Select All Query
			SQLiteDatabase db = getWritableDatabase();
			String query = "SELECT  * FROM " + LECTURENOTE;

			Cursor cursor = db.rawQuery(query, null);

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					f = new CopiNote();

					f.date = cursor.getString(0);
					f.has_pdf_version = cursor.getString(1);
					f.has_preview= cursor.getString(2);
					f.id= cursor.getString(3);
					f.is_downloadable= cursor.getString(4);
					f.is_printed= cursor.getString(5);
					f.is_readonly= cursor.getString(6);
					f.is_shared= cursor.getString(7);
					f.mimetype= cursor.getString(8);   
					f.name= cursor.getString(9);
					f.num_pages= cursor.getString(10);
					f.parent= cursor.getString(11);
					f.path= cursor.getString(12);  
					f.preview_url= cursor.getString(13);   
					f.size= cursor.getString(14);
					f.type= cursor.getString(15); 
					f.uuid= cursor.getString(16);
					f.last_update_date= cursor.getString(17);
					String note = cursor.getString(18);
					if (note != null) {
						f.lecture_note=new JSONObject(cursor.getString(18));
					}
					f.authors= cursor.getString(19);
					String cat = cursor.getString(20);
					if (cat != null) {  
						f.categories=new JSONArray(cursor.getString(20)); 
					}
					f.creation_datetime= cursor.getString(21);
					f.description= cursor.getString(22);
					String format = cursor.getString(23);
					if (format!= null) {
						f.formats=new JSONArray(cursor.getString(23)); 
					}
					f.last_update_datetime= cursor.getString(24);
					String version = cursor.getString(25);
					if (version != null) {
						f.versions=new JSONArray(cursor.getString(25));
					}

					tmp.add(f);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}catch(Exception e){
			Log.d(TAG, "ERROR en getAllNotes "+e);
		}
		return tmp;
	}
	
	
	/**
	 * Deletes every row in Lecturenote.
	 */
	public void deleteLecturenote() {
		SQLiteDatabase db = getWritableDatabase();
		
		db.delete(LECTURENOTE, null, null);
		db.close();
		
	}
	/**
	 * Uses the same delete-then-save replacement as updateFilesystem, applied to the lecture note
	 * tree.
	 */
	public void updateLecturenote(JSONObject json){
		try{
			deleteLecturenote();
			saveLecturenote(json);
		}catch(Exception e){
			Log.d(TAG, "Error en updateLecturenote "+e);
		}
	}
	/**
	 * Follows saveFileOnFilesystem for CopiNote, without the ready field and without the preview
	 * download. Only the base fields are read from JSON, so rows written here leave
	 * last_update_date through versions NULL.
	 */
	public void saveLecturenote(JSONObject json) {
		
		try{
			CopiNote f = new CopiNote();
			if( json.has("type") ){	
				if( json.has("date") ){ 
					f.date = json.getString("date");
				}
				if( json.has("id") ){ 
					f.id = json.getString("id"); 
				}
				if( json.has("is_downloadable") ){ 
					f.is_downloadable = json.getString("is_downloadable");
				}
				if( json.has("is_printed") )  { 
					f.is_printed = json.getString("is_printed"); 
				}
				if( json.has("is_readonly") ) { 
					f.is_readonly = json.getString("is_readonly");
				}
				if( json.has("is_shared") )   { 
					f.is_shared = json.getString("is_shared"); 
				}
				if( json.has("name") )        { 
					f.name        = json.getString("name");        
				}
				if( json.has("parent") )      { 
					f.parent      = json.getString("parent");      
				}
				if( json.has("path") )        { 
					f.path        = json.getString("path");        
				}
				if( json.has("type") )        { 
					f.type        = json.getString("type");                                    
				}

				if ( !f.type.equals("directory")){
					if( json.has("has_pdf_version")){ 
						f.has_pdf_version =json.getString("has_pdf_version"); 
					}
					if( json.has("has_preview") )    {
						f.has_preview = json.getString("has_preview");   
					}
					if( json.has("mimetype") )       {
						f.mimetype    = json.getString("mimetype");      
					}
					if( json.has("num_pages") )      {
						f.num_pages   = json.getString("num_pages");     
					}
					if( json.has("preview_url") )    {
						f.preview_url = json.getString("preview_url");   
					}
					if( json.has("size") )           { 
						f.size  = json.getString("size");                
					}
					if( json.has("uuid") )           {
						f.uuid = json.getString("uuid");         
					}
				}
			}
			// The parent row is inserted before its children, which is the order buildLecturenote
			// relies on.
			addNote(f);
			if( f.type.equals("directory") ){
					if(json.has("contents")){
						JSONArray array    = json.getJSONArray("contents");
						int length = array.length();
						if (length > 0){
							for(int i=0;i<length;i++) {
								// Each child is saved by its own call with its own catch, as in
								// saveFileOnFilesystem.
								saveLecturenote(array.getJSONObject(i));
							}
						}
				}
			}
		}catch (Exception e) {
			Log.d(TAG, "ERROR en saveLecturenote "+e);
		}
	}

	/**
	 * The two logged counts differ by the number of notes that were nested or dropped while
	 * building.
	 */
	public ArrayList<CopiNote> getLecturenote() {

		ArrayList<CopiNote> filesystem = new ArrayList<CopiNote>();
		try{
			ArrayList<CopiNote> file_list = this.getAllNotes();
			Log.d(TAG, "LECTURENOTE "+file_list.size());
			filesystem = this.buildLecturenote(file_list,"null");
			Log.d(TAG, "LECTURENOTE build "+filesystem.size());

		}catch (Exception e) {

			Log.d(TAG, "ERROR en "+e);
		}
		return filesystem;
	}

	/**
	 * Este método obtiene la estructura del sistema de archivos de copicloud
	 * Matiene en hijos su estructura por medio del atributo content		
	 */
	public ArrayList<CopiNote> buildLecturenote(ArrayList<CopiNote> file_list, String root){

		// Makes the same single pass as buildFilesystem, except that no contents list is created
		// on demand for a parent. Example: directory D(id 5, parent "null") then file F(id 6,
		// parent 5) gives [D] with D.contents = [F]. Listed the other way round, F is skipped
		// because D has no list yet, and the result is [D] with empty contents.
		CopiNote aux;
		ArrayList<CopiNote> fs = new ArrayList<CopiNote>();
		try{
			for (int i = 0; i < file_list.size(); i++) {
				aux = file_list.get(i);
				if(aux.parent.equals(root)) { 
					if(aux.type.equals("directory")){
						aux.contents=new ArrayList<CopiNote>();   
					}
					fs.add(aux);  
				}else{

					CopiNote tmp=this.findParentNoteWithID(aux.parent,file_list);

					if(aux.type.equals("directory")){
						aux.contents=new ArrayList<CopiNote>();   			
					}
					// Only a parent that is a directory has a contents list, so children of files
					// are dropped, and so is a note whose parent id matches nothing.
					if(tmp != null && tmp.contents!=null){
						tmp.contents.add(aux);
					}
				}
			}
		}catch (Exception e) {
			Log.d(TAG, "ERROR en buildlecture "+e);
		}
		return fs;
	}

	/**
	 * Este método busca por id el directorio padre 
	 * en la estructura de directorios
	 */
	public CopiNote findParentNoteWithID(String parent_id,ArrayList<CopiNote> file_list){    
		// Linear search for the first note whose id equals parent_id, returning null when none
		// matches. A note with a null id makes equals throw.
		CopiNote tmp;
		for (int j = 0; j < file_list.size(); j++) {
			tmp = file_list.get(j);

			if(tmp.id.equals(parent_id)){
				return tmp;
			}
		}
		return null;
	}
	
	//--------------------------------------------------------Books-------------------------------------------
	
	public void addBook(CopiNote f){
		// Uses the same column mapping as addNote but writes to the Books table; its error log
		// also reads "addnote".
		try{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(DATE, f.date);
			values.put(HAS_PDF_VERSION, f.has_pdf_version);
			values.put(HAS_PREVIEW, f.has_preview); 
			values.put(ID, f.id); 
			values.put(IS_DOWNLOADABLE, f.is_downloadable);
			values.put(IS_PRINTED, f.is_printed);
			values.put(IS_READONLY, f.is_readonly);
			values.put(IS_SHARED, f.is_shared);
			values.put(MIMETYPE, f.mimetype); 
			values.put(NAME, f.name);
			values.put(NUM_PAGES, f.num_pages); 
			values.put(PARENT, f.parent); 
			values.put(PATH, f.path); 
			values.put(PREVIEW_URL, f.preview_url); 
			values.put(SIZE, f.size); 
			values.put(TYPE, f.type);
			values.put(UUID, f.uuid);
			if(f.last_update_date != null){
				values.put(LAST_UPDATE_DATE, f.last_update_date); 
			}
			if(f.lecture_note != null){
				values.put(LECTURE_NOTE, f.lecture_note.toString()); 
			}

			if(f.authors != null){
				values.put(AUTHORS, f.authors); 
			}
			if(f.categories != null){
				values.put(CATEGORIES, f.categories.toString());  
			}
			if(f.creation_datetime != null){
				values.put(CREATION_DATETIME, f.creation_datetime); 
			}
			if(f.description != null){
				values.put(DESCRIPTION, f.description); 
			}
			if(f.formats != null){
				values.put(FORMATS, f.formats.toString()); 
			}
			if(f.last_update_datetime != null){
				values.put(LAST_UPDATE_DATETIME, f.last_update_datetime); 
			}
			if(f.versions != null){
				values.put(VERSIONS, f.versions.toString());
			}
			// Inserting Row
			db.insert(BOOKS, null, values);
			db.close(); // Closing database connection
		}catch(Exception e){
			Log.d(TAG, "ERROR addnote "+e);
		}
	}

	/**
	 * Applies the same index-based reading and JSON parsing as getAllNotes to the Books table.
	 */
	public ArrayList<CopiNote> getAllBooks() {

		ArrayList<CopiNote> tmp = new ArrayList<CopiNote>();
		CopiNote f;
		try{
			// Select All Query
			SQLiteDatabase db = getWritableDatabase();
			String query = "SELECT  * FROM " + BOOKS;

			Cursor cursor = db.rawQuery(query, null);

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					f = new CopiNote();

					f.date = cursor.getString(0);
					f.has_pdf_version = cursor.getString(1);
					f.has_preview= cursor.getString(2);
					f.id= cursor.getString(3);
					f.is_downloadable= cursor.getString(4);
					f.is_printed= cursor.getString(5);
					f.is_readonly= cursor.getString(6);
					f.is_shared= cursor.getString(7);
					f.mimetype= cursor.getString(8);   
					f.name= cursor.getString(9);
					f.num_pages= cursor.getString(10);
					f.parent= cursor.getString(11);
					f.path= cursor.getString(12);  
					f.preview_url= cursor.getString(13);   
					f.size= cursor.getString(14);
					f.type= cursor.getString(15); 
					f.uuid= cursor.getString(16);
					f.last_update_date= cursor.getString(17);
					String note = cursor.getString(18);
					if (note != null) {
						f.lecture_note=new JSONObject(cursor.getString(18));
					}
					f.authors= cursor.getString(19);
					String cat = cursor.getString(20);
					if (cat != null) {  
						f.categories=new JSONArray(cursor.getString(20)); 
					}
					f.creation_datetime= cursor.getString(21);
					f.description= cursor.getString(22);
					String format = cursor.getString(23);
					if (format!= null) {
						f.formats=new JSONArray(cursor.getString(23)); 
					}
					f.last_update_datetime= cursor.getString(24);
					String version = cursor.getString(25);
					if (version != null) {
						f.versions=new JSONArray(cursor.getString(25));
					}

					tmp.add(f);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}catch(Exception e){
			Log.d(TAG, "ERROR en getAllBooks "+e);
		}
		return tmp;
	}

	
	/**
	 * Deletes every row in Books. saveBooks only inserts, so reloading books needs this first;
	 * otherwise the primary key refuses rows whose ids are already stored.
	 */
	public void deleteBooks() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(BOOKS, null, null);
		db.close();	
	}
	
	/**
	 * Book version of saveLecturenote: it reads the same fields, writes rows through addBook and
	 * recurses into the contents of directories.
	 */
	public void saveBooks(JSONObject json) {
		
		try{
			CopiNote f = new CopiNote();
			if( json.has("type") ){	
				if( json.has("date") ){ 
					f.date = json.getString("date");
				}
				if( json.has("id") ){ 
					f.id = json.getString("id"); 
				}
				if( json.has("is_downloadable") ){ 
					f.is_downloadable = json.getString("is_downloadable");
				}
				if( json.has("is_printed") )  { 
					f.is_printed = json.getString("is_printed"); 
				}
				if( json.has("is_readonly") ) { 
					f.is_readonly = json.getString("is_readonly");
				}
				if( json.has("is_shared") )   { 
					f.is_shared = json.getString("is_shared"); 
				}
				if( json.has("name") )        { 
					f.name        = json.getString("name");        
				}
				if( json.has("parent") )      { 
					f.parent      = json.getString("parent");      
				}
				if( json.has("path") )        { 
					f.path        = json.getString("path");        
				}
				if( json.has("type") )        { 
					f.type        = json.getString("type");                                    
				}

				if ( !f.type.equals("directory")){
					if( json.has("has_pdf_version")){ 
						f.has_pdf_version =json.getString("has_pdf_version"); 
					}
					if( json.has("has_preview") )    {
						f.has_preview = json.getString("has_preview");   
					}
					if( json.has("mimetype") )       {
						f.mimetype    = json.getString("mimetype");      
					}
					if( json.has("num_pages") )      {
						f.num_pages   = json.getString("num_pages");     
					}
					if( json.has("preview_url") )    {
						f.preview_url = json.getString("preview_url");   
					}
					if( json.has("size") )           { 
						f.size  = json.getString("size");                
					}
					if( json.has("uuid") )           {
						f.uuid = json.getString("uuid");         
					}
				}
			}
			// The parent is inserted before its children, as buildBooks requires.
			addBook(f);
			if( f.type.equals("directory") ){
					if(json.has("contents")){
						JSONArray array    = json.getJSONArray("contents");
						int length = array.length();
						if (length > 0){
							for(int i=0;i<length;i++) {
								saveBooks(array.getJSONObject(i));
							}
						}
				}
			}
		}catch (Exception e) {
			Log.d(TAG, "ERROR en saveBooks "+e);
		}
	}

	/**
	 * Loads all book rows, builds the tree from parent "null" and logs both counts. It returns an
	 * empty or partial list on failure.
	 */
	public ArrayList<CopiNote> getBooks() {

		ArrayList<CopiNote> filesystem = new ArrayList<CopiNote>();
		try{
			ArrayList<CopiNote> file_list = this.getAllBooks();
			Log.d(TAG, "BOOKS "+file_list.size());
			filesystem = this.buildBooks(file_list,"null");
			Log.d(TAG, "BOOKS build "+filesystem.size());

		}catch (Exception e) {
			Log.d(TAG, "ERROR en "+e);
		}
		return filesystem;
	}

	/**
	 * Este método obtiene la estructura del sistema de archivos de copicloud
	 * Matiene en hijos su estructura por medio del atributo content		
	 */
	public ArrayList<CopiNote> buildBooks(ArrayList<CopiNote> file_list, String root){

		// Follows the same rules as buildLecturenote, with findParentBookWithID searching the book
		// list.
		CopiNote aux;
		ArrayList<CopiNote> fs = new ArrayList<CopiNote>();
		try{
			for (int i = 0; i < file_list.size(); i++) {
				aux = file_list.get(i);
				if(aux.parent.equals(root)) { 
					if(aux.type.equals("directory")){
						aux.contents=new ArrayList<CopiNote>();   
					}
					fs.add(aux);  
				}else{

					CopiNote tmp=this.findParentBookWithID(aux.parent,file_list);

					if(aux.type.equals("directory")){
						aux.contents=new ArrayList<CopiNote>();   			
					}
					// Same rule as buildLecturenote: children of non-directories and of an
					// unmatched parent id are dropped.
					if(tmp != null && tmp.contents!=null){
						tmp.contents.add(aux);
					}
				}
			}
		}catch (Exception e) {
			Log.d(TAG, "ERROR en buildbooks "+e);
		}
		return fs;
	}

	/**
	 * Este método busca por id el directorio padre 
	 * en la estructura de directorios
	 */
	public CopiNote findParentBookWithID(String parent_id,ArrayList<CopiNote> file_list){    
		// Returns the first book whose id matches, or null.
		CopiNote tmp;
		for (int j = 0; j < file_list.size(); j++) {
			tmp = file_list.get(j);

			if(tmp.id.equals(parent_id)){
				return tmp;
			}
		}
		return null;
	}
	
	/**
	 * Inserts one public row with the seventeen base columns. PublicFilesystem has no ready
	 * column, so f.ready is not written. A failed insert, such as one with a duplicate id, shows
	 * only in the ignored return value.
	 */
	public void addPublic(CopiFile f){

		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DATE, f.date);
		values.put(HAS_PDF_VERSION, f.has_pdf_version);
		values.put(HAS_PREVIEW, f.has_preview); 
		values.put(ID, f.id); 
		values.put(IS_DOWNLOADABLE, f.is_downloadable);
		values.put(IS_PRINTED, f.is_printed);
		values.put(IS_READONLY, f.is_readonly);
		values.put(IS_SHARED, f.is_shared);
		values.put(MIMETYPE, f.mimetype); 
		values.put(NAME, f.name);
		values.put(NUM_PAGES, f.num_pages); 
		values.put(PARENT, f.parent); 
		values.put(PATH, f.path); 
		values.put(PREVIEW_URL, f.preview_url); 
		values.put(SIZE, f.size); 
		values.put(TYPE, f.type);
		values.put(UUID, f.uuid);

		// Inserting Row
		db.insert(PUBLIC, null, values);
		db.close(); // Closing database connection
	}
	
	/**
	 * Deletes every row in PublicFilesystem. addPublic only appends, so a reload must call this
	 * first, or rows with ids already stored will be refused.
	 */
	public void deletePublic() {
		SQLiteDatabase db = getWritableDatabase();
		
		db.delete(PUBLIC, null, null);
		db.close();	
	}
	
	/**
	 * Returns the public rows as a flat list read from indexes 0 to 16. No tree is built here, so
	 * parent links are left for the caller to use.
	 */
	public ArrayList<CopiFile> getAllPublic() {

		ArrayList<CopiFile> tmp = new ArrayList<CopiFile>();
		CopiFile f;
		try{
			// Select All Query
			SQLiteDatabase db = getWritableDatabase();
			String query = "SELECT  * FROM " + PUBLIC;

			Cursor cursor = db.rawQuery(query, null);

			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					f = new CopiFile();

					// Uses the same indexes as getAllFiles, without ready at 17.
					f.date = cursor.getString(0);
					f.has_pdf_version = cursor.getString(1);
					f.has_preview= cursor.getString(2);
					f.id= cursor.getString(3);
					f.is_downloadable= cursor.getString(4);
					f.is_printed= cursor.getString(5);
					f.is_readonly= cursor.getString(6);
					f.is_shared= cursor.getString(7);
					f.mimetype= cursor.getString(8);   
					f.name= cursor.getString(9);
					f.num_pages= cursor.getString(10);
					f.parent= cursor.getString(11);
					f.path= cursor.getString(12);  
					f.preview_url= cursor.getString(13);   
					f.size= cursor.getString(14);
					f.type= cursor.getString(15); 
					f.uuid= cursor.getString(16);
					tmp.add(f);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}catch(Exception e){
			Log.d(TAG, "ERROR en getAllPublic"+e);
		}
		// return filesystem list
		return tmp;
	}


}
