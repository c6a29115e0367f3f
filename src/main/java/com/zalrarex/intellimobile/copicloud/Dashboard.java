/*
 * Sits between the app's screens and the shared Services object as a process-wide singleton. It
 * turns screen input into JSON requests, turns the JSON replies into model objects, and keeps the
 * session token, session id and last menu info in the default SharedPreferences. getInstance must
 * supply a Context before any preference, toast or activity call, and the most recent Context is
 * the one every later call uses. Login stores the session, isLogued reloads it into Services, and
 * checkReset logs out and returns to the login screen when Services flags a reset. Print items
 * collect in the cart through addCart, getShopList asks which shops can take them, and sendCart
 * submits them in up to four groups. Most failures are logged and come back as null, false, an
 * empty list or a message string rather than as exceptions.
 */
package com.zalrarex.intellimobile.copicloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dashboard {

    /**
     * Created eagerly at class load; getInstance never builds a new one, so all callers share this
     * object and its cart and fields.
     */
    private static Dashboard ourInstance = new Dashboard();
    /**
     * Set to true by a successful login; nothing in this class clears it, so that is left to
     * whoever reads it.
     */
    boolean firstTime = false;
    /**
     * The same Services singleton carries the token, session and reset flag that this class reads
     * and writes.
     */
    Services services = Services.getInstance();

    public CopiFile file;
    public CopiNote note;
    public CopiPhoto photo;
    public CopiPrint print;
    public String parent;
    public String QR;
    /**
     * The print cart, filled by addCart and read by getShopList and sendCart; sendCart does not
     * empty it.
     */
    public ArrayList<CopiPrint> cart = new ArrayList<>();
    public boolean fotosSubidas = true;
    private String TAG = "NewCopicloud";

    /**
     * The folder name under the public Documents directory where local copies, previews and the
     * .nomedia marker live.
     */
    private String directory = "Copicloud";
    private File fileOnSD = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOCUMENTS );
    /**
     * Built once when the singleton is created, for example Documents + "/Copicloud"; getPreview,
     * noIndex and getFileFullPathFromUri all build their paths from it.
     */
    private String totalPath = fileOnSD.toString() + "/" + directory;
    public ArrayList<CopiPhoto> listaFotos = new ArrayList<>();

    /**
     * Static and reassigned from the current context on each use, so no value is kept between
     * calls.
     */
    private static SharedPreferences mAppPreferences;
    private static SharedPreferences.Editor mEditor;
    /**
     * Replaced on every getInstance call; runnables posted by showFailure and showToast capture it
     * first, so a later swap does not change which context they use.
     */
    private Context context;

    /**
     * Preference keys: token and session make up the stored login, and INFO holds the last menu
     * info as a JSON string.
     */
    private static final String TOKEN = "csrftoken";
    private static final String SESSION = "sessionid";
    private static final String INFO = "info";

    private Dashboard() {
    }

    /**
     * Each call replaces the stored context, so a short-lived Activity passed here stays in use
     * until the next caller passes another.
     */
    public static Dashboard getInstance(Context ctx) {
        ourInstance.context = ctx;
        return ourInstance;
    }

    public String getVersion() {
        return services.getVersion();
    }

    /**
     * Clearing the flag before logging out means that several calls made after one reset start the
     * login screen only once.
     */
    public void checkReset() {
        if (services.reset) {
            services.reset = false;
            logOut();

            Intent i = new Intent(context, LoginActivity.class);
            // NEW_TASK lets the login activity start from a context that is not an Activity, and
            // CLEAR_TOP removes screens above it in the back stack.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * A session counts as logged in only if both the token and the session id are stored; either
     * one missing gives false.
     */
    public boolean isLogued() {
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        String token = mAppPreferences.getString(TOKEN, "NO HAY TOKEN");
        String session = mAppPreferences.getString(SESSION, "NO HAY SESSION");
        // The defaults are sentinel strings, so a value that was never stored, or was removed by
        // logOut, compares equal and fails the test.
        if (!token.equals("NO HAY TOKEN") && !session.equals("NO HAY SESSION")) {
            // Loads the stored pair back into the shared Services object so that requests made
            // after an app restart use the saved session.
            services.setToken(token);
            services.setSession(session);

            return true;
        }
        return false;
    }

    public void logOut() {
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        mEditor = mAppPreferences.edit();
        // Putting null removes the key in SharedPreferences, so isLogued then finds only the
        // sentinel defaults and returns false.
        mEditor.putString(TOKEN, null);
        mEditor.putString(SESSION, null);
        mEditor.commit();
    }

    /**
     * The token and session are read back from Services after the call, so they must be the values
     * Services set during this login.
     */
    public HTTP.ServerResponse login(String username, String password) {
        HTTP.ServerResponse response = services.login(username, password);
        if (response.ok) {
            mAppPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            mEditor = mAppPreferences.edit();
            mEditor.putString(TOKEN, services.getToken());
            mEditor.putString(SESSION, services.getSession());
            mEditor.commit();
            // A new session fetches every section's data once, when the documents open.
            firstTime = true;

            // Runs synchronously on the calling thread right after login, so the file-tree request
            // finishes before the response is returned.
            saveFilesystem(context);
        }

        return response;
    }

    /**
     * Reads only the cached INFO copy written by getMenuInfo, never the network. It returns null
     * when nothing is cached or the JSON lacks user.payment_methods.
     */
    public String getPaymentOptions() {
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        String info = mAppPreferences.getString(INFO, "NO HAY INFO");
        if (!info.equals("NO HAY INFO")) {
            try {
                JSONObject res = new JSONObject(info);

                return res.getJSONObject("user").getString("payment_methods");
            } catch (Exception e) {
                Log.d(TAG, "Error al parsear la info " + e);
            }
        }
        return null;
    }

    /**
     * On a successful fetch the info is cached under INFO. When the fetch gives null, the cached
     * copy is returned instead, so the menu keeps working offline with the last known data.
     */
    public JSONObject getMenuInfo() {
        JSONObject res = services.getCurrentInfo();

        // Runs right after the request, so a reset that Services flagged for this call sends the
        // user to login before the info is used.
        checkReset();
        if (res != null) {
            Log.d(TAG, "MENU " + context);
            mAppPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            mEditor = mAppPreferences.edit();
            mEditor.putString(INFO, res.toString());
            mEditor.commit();
        } else {
            mAppPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            String info = mAppPreferences.getString(INFO, "NO HAY INFO");
            if (!info.equals("NO HAY INFO")) {
                try {
                    res = new JSONObject(info);
                } catch (Exception e) {
                    Log.d(TAG, "Error al parsear la info " + e);
                }
            } else {
                res = null;
            }
        }

        Log.d(TAG, "Informacion " + res);

        return res;
    }

    /**
     * Wraps the sign-up form as info_user inside the request body, including the fixed form-state
     * values the server expects. Any exception, such as a null domain, is logged and gives null.
     */
    public JSONObject createUser(String username, String name, String surname1, String email, String password, Domain domain) {
        try {
            JSONObject spinners = new JSONObject();
            spinners.put("true", "sendUser");

            JSONObject infoUser = new JSONObject();
            infoUser.put("spinners", spinners);
            infoUser.put("validmail", "false");
            infoUser.put("validuser", new JSONObject());
            infoUser.put("checkuser", "true");
            infoUser.put("match_passwords", "false");
            infoUser.put("conditions", "true");
            infoUser.put("domainSelected", domain.id);
            infoUser.put("email", email);
            infoUser.put("first_name", name);
            infoUser.put("last_name", surname1);
            // The single password fills both password fields, so the server's match check sees two
            // equal values.
            infoUser.put("password1", password);
            infoUser.put("password2", password);
            infoUser.put("username", username);

            JSONObject parameters = new JSONObject();
            parameters.put("info_user", infoUser);

            return services.createUser(parameters);
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }

        return null;
    }

    /**
     * Returns a three-way Boolean: true when the name is free, false when it is taken, and null
     * when there is no reply, the reply lacks "exists", or something throws.
     */
    public Boolean checkUsername(String username) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("username", username);

            JSONObject res = services.checkUsername(parameters);

            if (res != null && res.has("exists")) {
                // The result is inverted: a reply of {"exists": true} gives false, meaning the
                // name cannot be used.
                return !res.getBoolean("exists");
            }
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }

        return null;
    }

    public JSONObject checkEmail(String email) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("email", email);

            return services.checkEmail(parameters);
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }

        return null;
    }

    /**
     * Returns the server's msg text. Any exception, including a null reply or a missing msg, is
     * caught and gives null.
     */
    public String rememberPassword(String email) {
        try {
            JSONObject infoUser = new JSONObject();
            infoUser.put("email", email);

            JSONObject parameters = new JSONObject();

            // The address is nested twice, giving {"email": {"email": address}}.
            parameters.put("email", infoUser);

            return services.rememberPassword(parameters).getString("msg");
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }

        return null;
    }

    /**
     * A rule entry missing any of the five fields is skipped and the rest are kept. A failed
     * request or a missing "rules" array gives null rather than an empty list.
     */
    public ArrayList<Rules> getRules(String shop) {
        try {
            ArrayList<Rules> list_rules;
            JSONObject res = services.getRules(shop);

            list_rules = new ArrayList<>();
            JSONArray rules = res.getJSONArray("rules");
            for (int i = 0; i < rules.length(); i++) {
                // The per-item try lets one bad entry drop out without losing the entries before
                // or after it.
                try {
                    Rules item = new Rules();
                    item.id = rules.getJSONObject(i).getString("id");
                    item.colorMode = rules.getJSONObject(i).getString("color_mode");
                    item.isDuplex = rules.getJSONObject(i).getString("is_duplex");
                    item.paperSize = rules.getJSONObject(i).getString("paper_size");
                    item.price = rules.getJSONObject(i).getString("price");

                    list_rules.add(item);
                } catch (Exception e) {
                    Log.d(TAG, "Error getRules " + e);
                }
            }
            return list_rules;
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }

        return null;
    }

    /**
     * Each element of "data" is itself an array, and only its first value is kept; for example,
     * data [["2"],["4"]] gives ["2","4"]. A failed request gives null.
     */
    public ArrayList<String> getNUP() {
        try {
            ArrayList<String> list_nup;
            JSONObject res = services.getNUP();

            list_nup = new ArrayList<>();
            JSONArray nup = res.getJSONArray("data");
            for (int i = 0; i < nup.length(); i++) {
                try {
                    String item = nup.getJSONArray(i).getString(0);

                    list_nup.add(item);
                } catch (Exception e) {
                    Log.d(TAG, "Error getNUP " + e);
                }
            }
            return list_nup;
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }

        return null;
    }

    public JSONObject getSIZES(String shop) {
        try {
            return services.getSIZES(shop);
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }

        return null;
    }

    /**
     * Any entry whose size is not "15x10" is taken as the second price, and a later entry
     * overwrites an earlier one. Returns null unless both prices end up above zero. For example,
     * contents [{"size":"15x10","price":0.3},{"size":"20x15","price":0.9}] gives PricePhoto(0.3,
     * 0.9). Only the "15x10" entry, or a price of 0, gives null.
     */
    public PricePhoto getPhotoPrices(String shop) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("shop", shop);

            JSONObject res = services.getPhotoPrices(parameters);
            // A missing "contents" array, or a price that is not a number, throws and ends in the
            // null return below.
            JSONArray prices = res.getJSONArray("contents");
            double price15x10 = 0;
            double price20x15 = 0;
            for (int i = 0; i < prices.length(); i++) {
                if (prices.getJSONObject(i).getString("size").equals("15x10")) {
                    price15x10 = prices.getJSONObject(i).getDouble("price");
                } else {
                    price20x15 = prices.getJSONObject(i).getDouble("price");
                }
            }
            if (price15x10 > 0 && price20x15 > 0) {
                return new PricePhoto(price15x10, price20x15);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }

        return null;
    }

    /**
     * A non-null reply counts as success only if it has a msg, which is then shown as a toast. A
     * reply without msg throws before the toast and gives false.
     */
    public boolean modProfile(JSONObject parameters) {
        try {
            JSONObject res = services.modProfile(parameters);
            if (res != null) {
                showToast(res.getString("msg"));
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }

        return false;
    }

    /**
     * The combined result of sendCart: ok is true only when every group that was sent succeeded,
     * and msg collects the error texts of the groups that failed.
     */
    public class ResponsePrint {
        boolean ok;
        String msg;

        ResponsePrint(boolean ok, String msg) {
            this.ok = ok;
            this.msg = msg;
        }

    }

    /**
     * Unlike getRules, the whole loop is inside one try, so the first bad entry ends the parse and
     * only the entries before it are returned. The result is never null; it is empty when the
     * request fails.
     */
    public ArrayList<AcademicCourse> getAcademicYears() {
        ArrayList<AcademicCourse> list_years = new ArrayList<>();

        try {
            JSONArray academic_years = services.getAcademicYears();
            for (int i = 0; i < academic_years.length(); i++) {
                AcademicCourse item = new AcademicCourse();
                item.id = academic_years.getJSONObject(i).getString("id");
                item.start_year = academic_years.getJSONObject(i).getString("start_year");
                item.end_year = academic_years.getJSONObject(i).getString("end_year");

                list_years.add(item);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error al obtener los años " + e);
        }

        return list_years;
    }

    /**
     * Fails the same way as getAcademicYears: the first bad entry stops the parse, and the list so
     * far is returned, never null.
     */
    public ArrayList<Subject> getSubjects() {
        ArrayList<Subject> list_subjects = new ArrayList<>();

        try {
            JSONArray subjects = services.getSubjects();
            for (int i = 0; i < subjects.length(); i++) {
                Subject item = new Subject();
                item.name = subjects.getJSONObject(i).getString("name");
                item.id = subjects.getJSONObject(i).getString("id");
                item.degree = subjects.getJSONObject(i).getString("degree");

                list_subjects.add(item);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error al obtener las asignaturas " + e);
        }

        return list_subjects;
    }

    /**
     * Each entry must have name and id; the first one lacking either ends the list at that point.
     */
    public ArrayList<Center> getCenters() {
        ArrayList<Center> list_shops = new ArrayList<>();

        try {
            JSONArray shops = services.getCenters();
            for (int i = 0; i < shops.length(); i++) {
                Center item = new Center();

                item.name = shops.getJSONObject(i).getString("name");
                item.id = shops.getJSONObject(i).getString("id");

                list_shops.add(item);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error al obtener los centros " + e);
        }

        return list_shops;
    }

    /**
     * Builds the full degree, course and subject tree for one shop. On failure it still returns
     * the Center, with id and name set if they parsed.
     */
    public Center getCenter(String shop_id) {
        Center item = new Center();

        try {
            JSONObject shops = services.getCenter(shop_id);

            item.id = shops.getString("id");
            item.name = shops.getString("name");

            ArrayList<Degree> list_degree = new ArrayList<>();
            JSONArray degrees = shops.getJSONArray("degrees");
            for (int i = 0; i < degrees.length(); i++) {
                Degree item_degree = new Degree();

                item_degree.id = degrees.getJSONObject(i).getString("id");
                item_degree.name = degrees.getJSONObject(i).getString("name");

                ArrayList<Course> list_courses = new ArrayList<>();
                JSONArray courses = degrees.getJSONObject(i).getJSONArray("courses");
                for (int j = 0; j < courses.length(); j++) {
                    Course item_course = new Course();
                    item_course.id = courses.getJSONObject(j).getString("id");
                    item_course.name = courses.getJSONObject(j).getString("name");

                    ArrayList<Subject> list_subjects = new ArrayList<>();
                    JSONArray subjects = courses.getJSONObject(j).getJSONArray("subjects");
                    for (int k = 0; k < subjects.length(); k++) {
                        Subject item_subject = new Subject();
                        item_subject.id = subjects.getJSONObject(k).getString("id");
                        item_subject.name = subjects.getJSONObject(k).getString("name");

                        list_subjects.add(item_subject);
                    }

                    item_course.subjects = list_subjects;
                    list_courses.add(item_course);
                }

                item_degree.courses = list_courses;
                list_degree.add(item_degree);
            }

            // The tree is attached only after every level parses, so any failure leaves degrees
            // unset by this method, not half-filled.
            item.degrees = list_degree;
        } catch (Exception e) {
            Log.d(TAG, "Error al obtener las asignaturas " + e);
        }

        return item;
    }

    /**
     * Uses the same nested layout as getCenter and logs each name as it goes. A degree is added
     * only after all its courses parse, so a failure keeps the earlier complete degrees and drops
     * the one in progress.
     */
    public ArrayList<Degree> getDegrees(String shop_id, String course_id) {
        ArrayList<Degree> list_degree = new ArrayList<>();

        try {
            JSONObject obj = services.getDegrees(shop_id, course_id);

            JSONArray degrees = obj.getJSONArray("degrees");
            for (int i = 0; i < degrees.length(); i++) {
                Degree item_degree = new Degree();
                item_degree.name = degrees.getJSONObject(i).getString("name");
                Log.d(TAG, "DEGREE " + item_degree.name);
                item_degree.id = degrees.getJSONObject(i).getString("id");

                ArrayList<Course> list_courses = new ArrayList<>();
                JSONArray courses = degrees.getJSONObject(i).getJSONArray("courses");
                for (int j = 0; j < courses.length(); j++) {
                    Course item_course = new Course();
                    item_course.name = courses.getJSONObject(j).getString("name");
                    Log.d(TAG, "COURSE " + item_course.name);
                    item_course.id = courses.getJSONObject(j).getString("id");

                    ArrayList<Subject> list_subjects = new ArrayList<>();
                    JSONArray subjects = courses.getJSONObject(j).getJSONArray("subjects");
                    for (int k = 0; k < subjects.length(); k++) {
                        Subject item_subject = new Subject();
                        item_subject.name = subjects.getJSONObject(k).getString("name");
                        Log.d(TAG, "SUBJECT " + item_subject.name);
                        item_subject.id = subjects.getJSONObject(k).getString("id");

                        list_subjects.add(item_subject);
                    }

                    item_course.subjects = list_subjects;
                    list_courses.add(item_course);
                }

                item_degree.courses = list_courses;
                list_degree.add(item_degree);
            }

        } catch (Exception e) {
            Log.d(TAG, "Error al obtener los centros " + e);
        }

        return list_degree;
    }

    /**
     * Sends {"id": subject_id}; the reply and any error are only logged, so the caller cannot tell
     * whether the removal took effect. addSubject below behaves the same way.
     */
    public void deleteSubject(String subject_id) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("id", subject_id);
            services.deleteSubject(parameters);
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
    }

    public void addSubject(String subject_id) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("id", subject_id);
            services.addSubject(parameters);
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
    }

    /**
     * Returns null when no favorite is set, when the reply lacks id or name, or when the request
     * throws. checkReset runs between the request and the parse, as in getMenuInfo.
     */
    public Center getFavoriteShop() {
        try {
            Log.d(TAG, "getFavoriteShop init");
            JSONObject fav = services.getFavoriteShop();
            Log.d(TAG, "getFavoriteShop " + fav);

            checkReset();
            if (fav != null) {
                try {
                    Center item = new Center();
                    item.id = fav.getString("id");
                    item.name = fav.getString("name");

                    return item;
                } catch (Exception e) {
                    Log.d(TAG, "Error al crear el objeto centro" + e);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }

        return null;
    }

    public void setFavoriteShop(String shop_id) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("id", shop_id);
            services.setFavoriteShop(parameters);
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
    }

    /**
     * Returns three kinds of result: the server's msg, an empty string when the reply has no msg,
     * or a fixed failure text when anything throws, a null reply included.
     */
    public String rechargeWallet(String code) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("code", code);

            JSONObject res = services.rechargeWallet(parameters);
            if (res.has("msg")) {
                return res.getString("msg");
            }
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
            return "No se ha podido realizar la recarga";
        }

        return "";
    }

    /**
     * A null reply gives an empty list. Every field except order is required, and the first entry
     * missing one stops the parse, keeping the earlier movements.
     */
    public ArrayList<Movement> getLastMovements() {
        ArrayList<Movement> list_movements = new ArrayList<>();
        JSONObject res = services.getLastMovements();
        if (res != null) {
            try {
                JSONArray movements_array = res.getJSONArray("contents");
                for (int i = 0; i < movements_array.length(); i++) {
                    Movement item = new Movement();

                    item.admin_user = movements_array.getJSONObject(i).getString("admin_user");
                    item.amount = movements_array.getJSONObject(i).getString("amount");
                    item.amount_number = movements_array.getJSONObject(i).getDouble("amount_number");
                    item.creation_datetime = movements_array.getJSONObject(i).getString("creation_datetime");
                    item.detail = movements_array.getJSONObject(i).getString("detail");
                    item.last_update_datetime = movements_array.getJSONObject(i).getString("last_update_datetime");
                    item.prepayment = movements_array.getJSONObject(i).getString("prepayment");
                    item.recipient_user = movements_array.getJSONObject(i).getString("recipient_user");

                    // Only order is optional; when it is absent, item.order keeps whatever
                    // Movement sets by default.
                    if (movements_array.getJSONObject(i).has("order")) {
                        item.order = movements_array.getJSONObject(i).getString("order");
                    }

                    list_movements.add(item);
                }
            } catch (Exception e) {
                Log.d(TAG, "Error " + e);
            }
        }

        return list_movements;
    }

    /**
     * A bad entry is skipped by the inner catch. A null reply from Services makes shops.length()
     * throw inside the outer try, so the result is then an empty list.
     */
    public ArrayList<Center> getShops() {
        JSONArray shops = services.getShops();
        ArrayList<Center> list_shops = new ArrayList<>();

        try {
            for (int i = 0; i < shops.length(); i++) {
                try {
                    Center item = new Center();
                    item.id = shops.getJSONObject(i).getString("id");
                    item.name = shops.getJSONObject(i).getString("name");

                    list_shops.add(item);
                } catch (Exception e) {
                    Log.d(TAG, "Error getShops " + e);
                }
            }
            return list_shops;
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }

        return list_shops;
    }

    /**
     * Any non-null reply counts as success; the reply's content is not checked.
     */
    public boolean createDir(String name, String parent) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("name", name);
            parameters.put("parent_id", parent);

            JSONObject res = services.createDir(parameters);
            if (res != null) {
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
        return false;
    }

    /**
     * A null reply gives an empty list, and entries missing id, name or description are skipped
     * one by one.
     */
    public ArrayList<Domain> getDomains() {
        JSONArray domains = services.getDomains();
        ArrayList<Domain> list_domains = new ArrayList<>();

        if (domains != null) {
            for (int i = 0; i < domains.length(); i++) {
                try {
                    Domain item = new Domain();
                    item.id = domains.getJSONObject(i).getString("id");
                    item.name = domains.getJSONObject(i).getString("name");
                    item.description = domains.getJSONObject(i).getString("description");

                    list_domains.add(item);
                } catch (Exception e) {
                    Log.d(TAG, "Error getDomains " + e);
                }
            }
        }
        return list_domains;
    }

    public void deletePhotos(JSONArray photos_to_delete) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("photo_list", photos_to_delete);
            services.deletePhotos(parameters);
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
    }

    /**
     * Writes an empty .nomedia file so that Android's media scanner leaves the folder's images out
     * of the gallery. It does not create the folder, so if the folder is missing the writer throws
     * and the error is only logged.
     */
    public void noIndex() {
        try {
            File root = new File(totalPath + "/");
            File nomedia = new File(root, ".nomedia");
            if (!nomedia.exists()) {
                FileWriter writer = new FileWriter(nomedia);
                writer.flush();
                writer.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
    }

    public String getTotalPath() {
        return totalPath;
    }

    /**
     * The returned path is built only from totalPath and name. Nothing is written to that path
     * here, and the logged length is 0 when no file exists there yet.
     */
    public String getFileFullPathFromUri(InputStream inputStream, String name) {
        Log.d(TAG, "PATH " + name);

        String path = totalPath + "/" + name;
        Log.d(TAG, "PATH " + path);

        File f = new File(path);
        Log.d(TAG, "FFF " + f.length());
        return path;
    }

    public boolean uploadFile(String fileName, String parent) {
        Log.d(TAG, "IN D uploadFile");
        if (services.uploadFile(fileName, parent)) {
            return true;
        }

        return false;
    }

    public boolean uploadFile(String fileName, String parent, ProgressDialog progress) {
        Log.d(TAG, "IN D uploadFile");
        if (services.uploadFile(fileName, parent, progress)) {
            return true;
        }

        return false;
    }

    public boolean uploadImage(String file_name, String parent) {
        if (services.uploadImage(file_name, parent)) {
            return true;
        }
        return false;
    }

    /**
     * Takes two steps: Services first downloads the file for the QR's uuid to a local path, and
     * that path is then uploaded under parent. A failed download gives false without an upload.
     */
    public boolean uploadQR(String copi_uuid, String parent) {
        String file_name = services.downloadCopiFile(copi_uuid);
        Log.d(TAG, "Path " + file_name);
        if (file_name != null) {
            Log.d(TAG, "Path " + file_name);
            if (services.uploadFile(file_name, parent)) {
                return true;
            }
        }

        return false;
    }

    public boolean downloadFileTotalUrl(String url, String file_name) {
        return services.downloadFileTotalUrl(url, file_name);
    }

    public boolean downloadFile(String fileId, String fileName) {
        if (services.downloadFile(fileId, fileName)) {
            return true;
        }

        return false;
    }

    /**
     * Looks only for a locally saved preview named preview_<uuid>.png under totalPath. It returns
     * null when the file is absent, and BitmapFactory also gives null when the file cannot be
     * decoded.
     */
    public Bitmap getPreview(String new_uuid) {
        File file = new File(totalPath + "/" + "preview_" + new_uuid + ".png");
        if (file.exists()) {
            return BitmapFactory.decodeFile(file.toString());
        } else {
            return null;
        }
    }

    /**
     * Fetches and stores the file tree through Services; login calls it right after a successful
     * sign-in.
     */
    public boolean saveFilesystem(Context ctx) {
        if (services.saveFilesystem(ctx)) {
            return true;
        }

        return false;
    }

    public ArrayList<CopiFile> getFilesystem(Context ctx) {
        return services.getFilesystem(ctx);
    }

    /**
     * The result of the save is ignored, so a failed refresh still returns whatever getFilesystem
     * reads. The update methods for lecture notes, books and public files follow the same
     * save-then-read pattern.
     */
    public ArrayList<CopiFile> updateFilesystem(Context ctx) {
        this.services.saveFilesystem(ctx);
        return services.getFilesystem(ctx);
    }

    /**
     * Reads only the first fnode of the reply, copies each field only if present, and then writes
     * the item into the local file tree through updateFile. An empty fnodes array, or no reply,
     * throws and gives null.
     */
    public CopiFile getMfInfo(String fileId) {
        try {
            JSONObject res = services.getMfInfo(fileId);
            JSONArray fnodes = res.getJSONArray("fnodes");

            CopiFile item = new CopiFile();
            // A first node without type yields an empty CopiFile, and that empty item is still
            // passed to updateFile.
            if (fnodes.getJSONObject(0).has("type")) {
                if (fnodes.getJSONObject(0).has("date")) {
                    item.date = fnodes.getJSONObject(0).getString("date");
                }

                if (fnodes.getJSONObject(0).has("id")) {
                    item.id = fnodes.getJSONObject(0).getString("id");
                }

                if (fnodes.getJSONObject(0).has("is_downloadable")) {
                    item.is_downloadable = fnodes.getJSONObject(0).getString("is_downloadable");
                }

                if (fnodes.getJSONObject(0).has("is_printed")) {
                    item.is_printed = fnodes.getJSONObject(0).getString("is_printed");
                }

                if (fnodes.getJSONObject(0).has("is_readonly")) {
                    item.is_readonly = fnodes.getJSONObject(0).getString("is_readonly");
                }

                if (fnodes.getJSONObject(0).has("is_shared")) {
                    item.is_shared = fnodes.getJSONObject(0).getString("is_shared");
                }

                if (fnodes.getJSONObject(0).has("name")) {
                    item.name = fnodes.getJSONObject(0).getString("name");
                }

                if (fnodes.getJSONObject(0).has("parent")) {
                    item.parent = fnodes.getJSONObject(0).getString("parent");
                }

                if (fnodes.getJSONObject(0).has("path")) {
                    item.path = fnodes.getJSONObject(0).getString("path");
                }

                if (fnodes.getJSONObject(0).has("type")) {
                    item.type = fnodes.getJSONObject(0).getString("type");
                }

                if (fnodes.getJSONObject(0).has("ready")) {
                    item.ready = fnodes.getJSONObject(0).getString("ready");
                }

                // Directories skip the file-only fields, so pdf, preview, mimetype, pages, size
                // and uuid stay at their defaults for them.
                if (!item.type.equals("directory")) {
                    if (fnodes.getJSONObject(0).has("has_pdf_version")) {
                        item.has_pdf_version = fnodes.getJSONObject(0).getString("has_pdf_version");
                    }

                    if (fnodes.getJSONObject(0).has("has_preview")) {
                        item.has_preview = fnodes.getJSONObject(0).getString("has_preview");
                    }

                    if (fnodes.getJSONObject(0).has("mimetype")) {
                        item.mimetype = fnodes.getJSONObject(0).getString("mimetype");
                    }

                    // A num_pages key holding JSON null is treated the same as a missing key,
                    // giving Java null and not the string "null".
                    if (fnodes.getJSONObject(0).has("num_pages") && !fnodes.getJSONObject(0).isNull("num_pages")) {
                        item.num_pages = fnodes.getJSONObject(0).getString("num_pages");
                    } else {
                        item.num_pages = null;
                    }

                    if (fnodes.getJSONObject(0).has("size")) {
                        item.size = fnodes.getJSONObject(0).getString("size");
                    }

                    if (fnodes.getJSONObject(0).has("uuid")) {
                        item.uuid = fnodes.getJSONObject(0).getString("uuid");
                    }
                }
            }

            // Runs before the return, so the local tree already holds the new details when the
            // caller gets the item.
            services.updateFile(item);

            return item;
        } catch (Exception e) {
            Log.d(TAG, "" + e);
        }
        return null;
    }

    public void deleteItemsFilesystem(ArrayList<CopiFile> items_to_delete) {
        Log.d(TAG, "BORRAMOS " + items_to_delete.size());
        services.deleteItemsFilesystem(items_to_delete);
    }

    public void deleteItemFilesystem(CopiFile item) {
        services.deleteItemFilesystem(item);

    }

    public void modItemFilesystem(CopiFile item) {
        services.modItemFilesystem(item);
    }

    public boolean saveLecturenote(Context ctx) {
        if (services.saveLecturenote(ctx))
            return true;
        return false;
    }

    public ArrayList<CopiNote> updateLectureNote(Context ctx) {
        this.services.saveLecturenote(ctx);
        return services.getLecturenote(ctx);
    }

    public ArrayList<CopiNote> getLectureNotes(Context ctx) {
        return services.getLecturenote(ctx);
    }

    public boolean saveBooks(Context ctx) {
        if (services.saveBooks(ctx))
            return true;
        return false;
    }

    public ArrayList<CopiNote> updateBooks(Context ctx) {
        this.services.saveBooks(ctx);
        return services.getBooks(ctx);
    }

    public ArrayList<CopiNote> getBooks(Context ctx) {
        return services.getBooks(ctx);
    }

    public ArrayList<CopiPhoto> getPhotos(Context ctx) {
        return services.getPhotos(ctx);
    }

    public boolean savePublic(Context ctx) {
        if (services.savePublic(ctx))
            return true;
        return false;
    }

    public ArrayList<CopiFile> getPublic(Context ctx) {
        return services.getPublic(ctx);
    }

    public ArrayList<CopiFile> updatePublic(Context ctx) {
        this.services.savePublic(ctx);
        return services.getPublic(ctx);
    }

    /**
     * A photo item replaces every existing photo entry in place, keeping its position, and is
     * appended only when the cart has none. Items of any other type are always appended, even when
     * the same one is already present.
     */
    public void addCart(CopiPrint item) {
        if (item.type.equals(CopiPrint.PrintOptions.PHOTO)) {
            boolean add_item = false;
            for (int i = 0; i < cart.size(); i++) {
                if (cart.get(i).type.equals(CopiPrint.PrintOptions.PHOTO)) {
                    cart.remove(i);
                    cart.add(i, item);
                    add_item = true;
                }
            }

            if (!add_item) {
                cart.add(item);
            }
        } else {
            cart.add(item);
        }
    }

    /**
     * Splits the cart into documents, lecture notes, books and photos. Each non-empty group is
     * sent to its own Services call, in that order, and one group failing does not stop the later
     * ones. Only documents take shipping_form. The cart is left as it is after sending.
     */
    public ResponsePrint sendCart(String shopId, String payMethod, String service, JSONObject shipping_form, Context ctx) {
        boolean ok_document = true;
        boolean ok_photo = true;
        boolean ok_note = true;
        boolean ok_book = true;

        String msg = "";

        ArrayList<CopiPrint> cartDocuments = new ArrayList<>();
        ArrayList<CopiPrint> cartNotes = new ArrayList<>();
        ArrayList<CopiPrint> cartBooks = new ArrayList<>();
        JSONObject cartPhotos = new JSONObject();

        for (int i = 0; i < cart.size(); i++) {
            CopiPrint item = cart.get(i);
            if (item.type == CopiPrint.PrintOptions.FILE) {
                cartDocuments.add(item);
            } else if (item.type == CopiPrint.PrintOptions.NOTE) {
                // Note items whose note type is "book" go out through sendBooks, and all other
                // notes go through sendNotes.
                if (item.note.type.equals("book")) {
                    cartBooks.add(item);
                } else {
                    cartNotes.add(item);
                }
            } else if (item.type == CopiPrint.PrintOptions.PHOTO) {
                // Only one photo payload is sent; if several photo entries are in the cart, the
                // last one's JSON wins.
                cartPhotos = item.getJSON();
            }
        }

        // A group is sent only when it has items, so an unsent group keeps its flag true and does
        // not affect the final result.
        if (cartDocuments.size() > 0) {
            HTTP.ServerResponse resDocuments = services.sendDocuments(cartDocuments, shopId, payMethod, service, shipping_form);
            try {
                // A group fails on either a not-ok response or an HTTP 400 status, even when ok is
                // set.
                if (!resDocuments.ok || resDocuments.status == HttpURLConnection.HTTP_BAD_REQUEST) {
                    ok_document = false;
                    if (resDocuments.result != null) {
                        try {
                            // Error text is read as a JSON array of strings joined with spaces;
                            // for example, ["a","b"] adds "a b " to msg. The notes, books and
                            // photos blocks below do the same.
                            JSONArray res = new JSONArray(resDocuments.result);
                            String errores = "";
                            for (int i = 0; i < res.length(); i++) {
                                errores += res.getString(i) + " ";
                            }
                            msg += errores;
                        } catch (Exception e) {
                            // Not a JSON array: use the raw result
                            msg += resDocuments.result + " ";
                        }
                    } else {
                        // Used when there is no result body; unlike the other branches, no space
                        // is added after it.
                        msg += resDocuments.msg;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Error " + e);
            }
        }

        // Notes follow the same failure rules as documents but are sent without shipping_form; the
        // reply fields are logged before they are checked.
        if (cartNotes.size() > 0) {
            HTTP.ServerResponse resNotes = services.sendNotes(cartNotes, shopId, payMethod, service);
            try {
                Log.d(TAG, "resultado de imprimir apuntes");
                Log.d(TAG, "ok " + resNotes.ok);
                Log.d(TAG, "msg " + resNotes.msg);
                Log.d(TAG, "result " + resNotes.result);
                if (!resNotes.ok || resNotes.status == HttpURLConnection.HTTP_BAD_REQUEST) {
                    ok_note = false;
                    if (resNotes.result != null) {
                        try {
                            JSONArray res = new JSONArray(resNotes.result);
                            String errores = "";
                            for (int i = 0; i < res.length(); i++) {
                                errores += res.getString(i) + " ";
                            }
                            msg += errores;
                        } catch (Exception e) {
                            // Not a JSON array: use the raw result
                            msg += resNotes.result + " ";
                        }
                    } else {
                        msg += resNotes.msg;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Error " + e);
            }
        }

        if (cartBooks.size() > 0) {
            HTTP.ServerResponse resBooks = services.sendBooks(cartBooks, shopId, payMethod, service);
            try {
                if (!resBooks.ok || resBooks.status == HttpURLConnection.HTTP_BAD_REQUEST) {
                    ok_book = false;
                    if (resBooks.result != null) {
                        try {
                            JSONArray res = new JSONArray(resBooks.result);
                            String errores = "";
                            for (int i = 0; i < res.length(); i++) {
                                errores += res.getString(i) + " ";
                            }
                            msg += errores;
                        } catch (Exception e) {
                            // Not a JSON array: use the raw result
                            msg += resBooks.result + " ";
                        }
                    } else {
                        msg += resBooks.msg;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Error " + e);
            }
        }

        // An empty cartPhotos object means no photo entry was found, because getJSON is assumed to
        // return a non-empty object for a real photo item.
        if (cartPhotos.length() > 0) {
            HTTP.ServerResponse resPhoto = services.sendPhotos(cartPhotos, shopId, payMethod, service);
            try {
                if (!resPhoto.ok || resPhoto.status == HttpURLConnection.HTTP_BAD_REQUEST) {
                    ok_photo = false;
                    if (resPhoto.result != null) {
                        try {
                            JSONArray res = new JSONArray(resPhoto.result);
                            String errores = "";
                            for (int i = 0; i < res.length(); i++) {
                                errores += res.getString(i) + " ";
                            }
                            msg += errores;
                        } catch (Exception e) {
                            // Not a JSON array: use the raw result
                            msg += resPhoto.result + " ";
                        }
                    } else {
                        msg += resPhoto.msg;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Error " + e);
            }
        }

        // Success needs every flag to be true; any failed group gives ok false along with the
        // collected text.
        if (ok_document && ok_note && ok_book && ok_photo) {
            return new ResponsePrint(true, "");
        }

        Log.d(TAG, "RESPONSE " + msg);
        return new ResponsePrint(false, msg);
    }

    /**
     * Sends the cart's contents to Services to get the shops that can handle them, and builds each
     * Center using payMethod. An empty cart still sends the request with two empty arrays.
     */
    public ArrayList<Center> getShopList(String payMethod) {
        JSONArray cartPhotos = new JSONArray();
        JSONArray cartDocuments = new JSONArray();

        if (cart.size() > 0) {
            try {
                for (int i = 0; i < cart.size(); i++) {
                    // Photo items contribute their individual photo entries, merged into one flat
                    // array; every other item contributes its whole JSON.
                    if (cart.get(i).type == CopiPrint.PrintOptions.PHOTO) {
                        JSONArray photos = cart.get(i).getJSONPhotoInfo();
                        for (int j = 0; j < photos.length(); j++) {
                            cartPhotos.put(photos.get(j));
                        }
                    } else {
                        cartDocuments.put(cart.get(i).getJSON());
                    }
                }
            } catch (Exception e) {
                // An exception here ends the loop, but the request below still goes out with the
                // items already added.
                Log.d(TAG, "Error al añadir al carrito");
            }
        }

        // The third argument is passed as the fixed value "any".
        JSONArray res = services.getShopList(cartPhotos, cartDocuments, "any");

        Log.d(TAG, "SHOPS 1");
        ArrayList<Center> shopsList = new ArrayList<>();
        Log.d(TAG, "SHOPS 2");
        if (res != null) {
            Log.d(TAG, "SHOPS 3");
            for (int i = 0; i < res.length(); i++) {
                try {
                    // Shops whose JSON the Center constructor rejects are skipped, and a null
                    // reply gives an empty list.
                    Center item = new Center(res.getJSONObject(i), payMethod);
                    shopsList.add(item);
                } catch(Exception e) {
                    Log.d(TAG, "Error en getShopList " + e);
                }
            }

            Log.d(TAG, "SHOPS 4");
        }

        Log.d(TAG, "SHOPS 5");
        return shopsList;
    }

    /**
     * A background job that failed: its progress dialog is closed and the user told, from the
     * main thread.
     */
    public void showFailure(final ProgressDialog dialog) {
        // The field is read now, so the toast uses the context in place when the failure was
        // reported, even if getInstance replaces it before the runnable runs.
        final Context ctx = context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Toast.makeText(ctx, ctx.getString(R.string.operation_failed), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showToast(final String msg) {
        // Callers such as modProfile run on worker threads; a toast is shown from the main thread.
        final Context ctx = context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Entries the AutoServiceItem constructor rejects are skipped, and the rest keep their server
     * order.
     */
    public ArrayList<AutoServiceItem> getPendingOrders() {
        JSONArray result = services.getPendingOrders();
        ArrayList<AutoServiceItem> list = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            try {
                AutoServiceItem item = new AutoServiceItem(result.getJSONObject(i));
                list.add(item);
            } catch(Exception e) {
                Log.d(TAG, "Error en getPendingOrders " + e);
            }
        }

        return list;
    }

    /**
     * Returns "error" if building or sending the request throws, a null reply included. Otherwise
     * it returns the first string of a JSON-array result, for example ["done"] gives "done", or
     * the raw result text.
     */
    public String sendToPrintInAutoservice(String shopId, String qr) {
        String msg;
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("qrcode", qr);
            msg = services.sendToPrintInAutoservice(shopId, parameters).result;

        } catch(Exception e) {
            return "error";
        }

        // A result that is not a JSON array, or is empty, leaves msg as the raw text.
        try {
            JSONArray msg_result = new JSONArray(msg);
            msg = msg_result.getString(0);
        } catch (Exception e) {
            // Not a JSON array: return the raw result
        }

        return msg;
    }

    /**
     * Works like getPendingOrders: each entry becomes a HistoricalItem, and entries whose
     * constructor throws are skipped.
     */
    public ArrayList<HistoricalItem> getOrders() {
        JSONArray result = services.getOrders();
        ArrayList<HistoricalItem> list = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            try {
                HistoricalItem item = new HistoricalItem(result.getJSONObject(i));
                list.add(item);
            } catch(Exception e) {
                Log.d(TAG, "Error en getOrders " + e);
            }
        }

        return list;
    }

    /**
     * Counts the token as registered only when the reply has a registration_id field.
     */
    public Boolean sendPushToken(String token, String appId, String brand) {
        JSONObject res = services.sendPushToken(token, appId, brand);
        if (res.has("registration_id")) {
            return true;
        }

        return false;
    }

    public Boolean deletePushToken(String token) {
        return services.deletePushToken(token);
    }

    /**
     * Stores the token under the push-token key, where getPushToken reads it back.
     */
    public void setPushToken(String token) {
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        mEditor = mAppPreferences.edit();
        mEditor.putString(QuickstartPreferences.PUSH_TOKEN, token);
        mEditor.commit();
    }

    /**
     * Returns null when no token has ever been stored, because the sentinel default is then what
     * getString gives back.
     */
    public String getPushToken() {
        Log.d(TAG, "getPushToken");
        Log.d(TAG, "getPushToken CTX " + context);
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);

        Log.d(TAG, "getPushToken MIDDLE");
        String info = mAppPreferences.getString(QuickstartPreferences.PUSH_TOKEN, "NO HAY INFO");
        Log.d(TAG, "getPushToken RETURN");
        if (!info.equals("NO HAY INFO")) {
            return info;
        }
        return null;
    }

    /**
     * Sends the two e-mail notification switches as booleans in one request; errors are only
     * logged.
     */
    public void updateNotificationSettings(boolean printingReadyEnabled, boolean selfServiceReadyEnabled) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("printing_ready_email_notifications", printingReadyEnabled);
            parameters.put("selfservice_ready_email_notifications", selfServiceReadyEnabled);

            services.updateNotificationSettings(parameters);
        } catch (Exception e) {
            Log.d(TAG, "Error " + e);
        }
    }
}
