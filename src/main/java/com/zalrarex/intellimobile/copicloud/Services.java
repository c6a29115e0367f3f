/*
 * Wraps the app's server REST API in one shared object. Most public methods take a relative URL
 * from the string fields, add a path segment, a query value or a JSON body, call the shared HTTP
 * instance, and turn its ServerResponse into a JSONObject, a JSONArray or a boolean, or hand it
 * back whole. On failure they mostly give null or false; getFavoriteShop gives an empty object,
 * and getPhotos gives a list that may be empty or partial. The account calls fetch a CSRF token
 * first and store it on HTTP, so all later requests share it. The save* methods download a tree
 * and rewrite a local BD cache, and the matching get* methods read that cache back without using
 * the network.
 */
package com.zalrarex.intellimobile.copicloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds two pieces of mutable state, bd and reset. The token and session live in the HTTP
 * singleton, so every caller in the app sees the same login state.
 */
public class Services {

    /**
     * Created eagerly when the class loads. Together with the private constructor, this keeps
     * exactly one Services object for the whole process.
     */
    private static Services ourInstance = new Services();

    // Base de datos
    private BD bd;

    // TAG de esta clase
    private String TAG = "NewCopicloud";

    // Definicion de URLs
    private String
            urlCreateUser = "/api/users/create-user",
            urlRememberPassword = "/api/users/remember-user",
            urlToken = "/api/get_csrf",
            urlLogin = "/api/users/login",
            urlEditProfile = "/api/users/edit",
            urlAcademicYears = "/api/academicyears",
            urlSubjects = "/api/users/subjects",
            urlAddSubjects = "/api/users/subjects/add",
            urlDeleteSubjects = "/api/users/subjects/delete",
            urlCurrent = "/api/users/current",
            urlCenters = "/api/centers",
            urlCenter = "/api/center",
            urlFavoriteShop = "/api/users/favorite-shop",
            urlLastMovements = "/api/accountings",
            urlRechargeWallet = "/api/reload-balance",
            urlShops = "/api/shops",
            urlDomains = "/api/domains",
            urlCheckUsername = "/api/users/check-username",
            urlCheckEmail = "/api/users/check-email",
            urlRules = "/api/pricerules?shop_id=",
            urlNUP = "/api/users/nup-printing",
            urlSIZES = "/api/users/paper-size-printing",
            urlPricePhotos = "/api/photos/sizes",
            urlFilesystem = "/api/filesystem",
            urlFilesystemUpload = "/api/filesystem/upload",
            urlFilesystemDownload = "/api/filesystem/download",
            urlFilesystemCreateDir = "/api/filesystem/new/directory",
            urlFilesystemDelete = "/api/filesystem/delete",
            urlFilesystemRename = "/api/filesystem/rename",
            urlLecturenote = "/api/lecturenotes",
            urlCategories = "/api/categories",
            urlBook = "/api/books?category=",
            urlPublicDocs = "/api/filesystem/public",
            urlPhotos = "/api/photos",
            urlDeletePhotos = "/api/photos/delete",
            urlUploadPhoto = "/api/photos/upload",
            urlDownload = "/api/filesystem/download/",
            urlShopList = "/api/v2/shop/available-for-order/",
            urlPrintDocs = "/api/printing/print_file",
            urlPrintNotes = "/api/v2/order/print/",
            urlPrintBooks = "/api/books/order",
            urlPrintPhotos = "/api/photos/order",
            urlOrdersPending = "/api/v2/order/selfservice-available/",
            urlOrdersPendingPrint = "/api/v2/order/print/",
            urlPrintAuto = "/api/v2/order/{id}/selfservice-release/",
            urlOrders = "/api/v2/order/?page=all",
            urlSendPushAndroid = "/api/android-devices/",
            urlNotificationSettings = "/api/v2/user-profile/update-profile/",
            urlmfinfo = "/api/filesystem/mfinfo";
    //
    //  Clase HTTP que hace las llamadas
    //
    private HTTP http = HTTP.getInstance();



    private Services() {}

    /**
     * Every caller gets this same object, so bd and reset are shared. A save* or get* call made
     * from one screen replaces the database handle that another screen's delete or rename call
     * will then use.
     */
    public static Services getInstance() {
        return ourInstance;
    }

    public String getVersion(){
        // Passes straight through to HTTP, which holds the version string.
        return http.getVersion();
    }

     //////////////////////////////////////////////////////////////////////////
     //
     // PUBLICA FUNCIONES HTTP
     //
    //////////////////////////////////////////////////////////////////////////
    // Metodo para hacer login
    public HTTP.ServerResponse login(String username, String password){
        // Stays null on every failure path: a token reply that is not ok, a JSON error while
        // building the credentials, or any exception, including one thrown by http.get itself.
        // Callers must test for null before reading ok.
        HTTP.ServerResponse resultado = null;
        try{
            // A fresh CSRF token is fetched before each login. Its result text is stored on the
            // shared HTTP object before the credentials are posted, so it is already in place for
            // that post.
            resultado = http.get(urlToken);
            if (resultado.ok){
                http.token = resultado.result;
                try {
                    // Prepara objeto con los datos de usuario y contraseña
                    JSONObject datos = new JSONObject();

                    // The credentials go out as the body {"username": ..., "password": ...}. The
                    // full ServerResponse is returned, so the caller decides from ok and the inner
                    // JSON whether the login succeeded.
                    datos.put("username", username);
                    datos.put("password", password);
                    // Se llama al servidor
                    resultado = http.post(urlLogin, datos);
                }catch (Exception e)
                {
                    Log.d(TAG, "Error en el login "+e);
                    resultado = null;
                }
            } else {
                // A token reply that is not ok also gives null, the same as an exception, so the
                // caller cannot tell which of the two requests failed.
                resultado = null;
            }
        }catch (Exception e)
        {
            Log.d(TAG, "Error en el token "+e);
            resultado = null;
        }
        return (resultado);
    }
    /**
     * Retorna el token
     * @return String con el token.
     */
    public String getToken() {
        // Reads whatever HTTP currently holds. login and the account methods overwrite it with a
        // freshly fetched CSRF value each time they run.
        return(http.getToken());
    }
    /**
     * Retorna el sessionID
     * @return String con el id de sesion.
     */
    public String getSession() {
        return http.getSession();
    }
    /**
     * Rellena el token.
     * @param token String que contiene el token.
     */
    public void setToken(String token) {
        // Writes straight into the shared HTTP object, so every later request from any caller uses
        // this value until the next token fetch replaces it.
        http.token = token;
    }
    /**
     * Rellena el session.
     * @param session String que contiene el session.
     */
    public void setSession(String session) {
        // Works like setToken but for the session field. No method in this class fetches a
        // session, so this is the only place here that writes it.
        http.session = session;
    }
    //////////////////////////////////////////////////////////////////////////7
    /**
     * Obtiene la información de usuario.
     * @return datos de usuario.
     */
    public JSONObject getCurrentInfo(){
        // Stays null unless the reply is ok. An exception is logged and also leaves it null.
        JSONObject datos = null;
        try {
            HTTP.ServerResponse resultado = http.get(urlCurrent);
            // reset is copied before ok is tested, so it is updated even when the request fails.
            // getFavoriteShop writes the same public field, and whichever of the two ran last
            // decides its value.
            reset = resultado.reset;
            if (resultado.ok)
                datos = resultado.innerJSON;
        }catch (Exception e)
        {
            Log.d(TAG, "Error en el token "+e);
        }
        return(datos);
    }
    /**
     * Crear un usuario, request previo de CSRF token.
     */
    public JSONObject createUser(JSONObject user) {
        // Has no try/catch, unlike login, so an exception raised inside HTTP reaches the caller.
        HTTP.ServerResponse resultado = http.get(urlToken);
        HTTP.ServerResponse resultadologin;
        if(resultado.ok) {
            // The token must be stored before the post, as in login, so that the create request
            // goes out with the value just fetched.
            http.token = resultado.result;
            resultadologin = this.http.post(urlCreateUser, user);
            if (resultadologin.ok) {
                // The inner JSON is returned whether ok is true or false. null comes back only
                // when the token request is not ok.
                return resultadologin.innerJSON;
            }
            return resultadologin.innerJSON;
        }
        return null;
    }
    //////////////////////////////////////////////////////////////////////////7
    /**
     * Check del Nombre de usuario.
     */
    public JSONObject checkUsername(JSONObject username) {
        // Uses the same three steps as createUser: fetch the token, store it, post. Here a reply
        // that is not ok also gives null, so null cannot tell a failed token fetch from a failed
        // check.
        HTTP.ServerResponse resultado = http.get(urlToken);
        HTTP.ServerResponse resultadologin;
        if(resultado.ok) {
            http.token = resultado.result;
            resultadologin = http.post(urlCheckUsername, username);
            if (resultadologin.ok) {
                return resultadologin.innerJSON;
            }
        }
        return null;
    }
    /**
     * Check del email.
     */
    public JSONObject checkEmail(JSONObject user) {
        // Follows the same flow as checkUsername, posting the caller's object to the email check
        // route. Exceptions are not caught.
        HTTP.ServerResponse resultado = http.get(urlToken);
        HTTP.ServerResponse resultadologin;
        if(resultado.ok) {
            http.token = resultado.result;
            resultadologin = http.post(urlCheckEmail, user);
            if (resultadologin.ok) {
                return resultadologin.innerJSON;
            }
        }
        return null;
    }
    /**
     * Recuperar contraseña, request previo de CSRF token.
     */
    public JSONObject rememberPassword(JSONObject remember) {
        // Fetches a new token for every call instead of reusing the one stored by login. The reset
        // request is then posted as the caller built it.
        HTTP.ServerResponse resultado = http.get(urlToken);
        HTTP.ServerResponse resultadologin;
        if(resultado.ok) {
            http.token = resultado.result;
            resultadologin = http.post(urlRememberPassword, remember);
            if (resultadologin.ok) {
                return resultadologin.innerJSON;
            }
        }
        return null;
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Obtiene las reglas de una impresora/shop.
     * @param idShop Id de la impresora.
     * @return JSONObject con las reglas.
     */
    public JSONObject getRules(String idShop){
        // urlRules ends in "?shop_id=", so idShop becomes the query value: "12" gives
        // "/api/pricerules?shop_id=12". Exceptions are not caught.
        HTTP.ServerResponse resultado = http.get(urlRules+idShop);
        if (resultado.ok)
            return resultado.innerJSON;
        else
            return null;
    }

    /**
     * Comprueba los NUP disponibles de la tarifa del USUARIO.
     * @return JSONObject con los NUP.
     */
    public JSONObject getNUP() {
        // A plain GET with no query. The result is null for any reply that is not ok, and
        // exceptions propagate.
        HTTP.ServerResponse resultado = http.get(urlNUP);

        if (resultado.ok)
            return resultado.innerJSON;
        return(null);
    }
    /**
     * Comprueba los SIZE disponibles de la tarifa del USUARIO.
     * @param shop String con la tienda.
     * @return JSONObject con los tamaños.
     */
    public JSONObject getSIZES(String shop) {
        // The shop is appended as a "?shop=" query with no encoding: "3" gives
        // "/api/users/paper-size-printing?shop=3".
        HTTP.ServerResponse resultado = http.get(urlSIZES+"?shop="+shop);

        if (resultado.ok)
            return resultado.innerJSON;
        return(null);
    }
    /**
     * Obtiene precios de CONFIG photos.
     * @param photo JSONObject photo.
     * @return precios.
     */
    public JSONObject getPhotoPrices(JSONObject photo){
        // The price lookup is a POST with the photo description as its body, not a GET. The result
        // is null unless the reply is ok.
        HTTP.ServerResponse resultado = http.post(urlPricePhotos, photo);
        if (resultado.ok)
            return resultado.innerJSON;
        else
            return null;
    }
    /**
     * Modifica el perfil del usuario.
     * @param nuevoPerfil JSONObject con el nuevoPerfil.
     * @return nuevoPerfil.
     */
    public JSONObject modProfile(JSONObject nuevoPerfil){
        try {
            // Posts the new profile as given. The server's reply comes back on ok, and null is
            // returned when the reply is not ok or anything throws.
            HTTP.ServerResponse resultado = http.post(urlEditProfile, nuevoPerfil);
            if (resultado.ok)
                return resultado.innerJSON;
        }catch(Exception e)
        {
            Log.d(TAG, "Error SERVICES modProfile " + e);
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////////
    /**
     * Obtiene academicyears.
     * @return academicyears.
     */
    public JSONArray getAcademicYears(){
        JSONArray datos = null;
        try {
            // List endpoints read innerJSONArray rather than innerJSON. The array is returned only
            // on ok; otherwise the result stays null.
            HTTP.ServerResponse resultado = http.get(urlAcademicYears);
            if (resultado.ok)
                datos = resultado.innerJSONArray;
        }catch (Exception e)
        {
            Log.d(TAG, "Error en el token "+e);
        }
        return(datos);
    }

    //////////////////////////////////////////////////////////////////////////
    /**
     * Obtiene subject info.
     * @return subjects.
     */
    public JSONArray getSubjects(){
        JSONArray datos = null;
        try {
            // Same pattern as getAcademicYears for the user's subjects: an array on ok, null
            // otherwise, with exceptions logged.
            HTTP.ServerResponse resultado = http.get(urlSubjects);
            if (resultado.ok)
                datos = resultado.innerJSONArray;
        }catch (Exception e)
        {
            Log.d(TAG, "Error en el token "+e);
        }
        return(datos);
    }

    //////////////////////////////////////////////////////////////////////////
    /**
     * Obtiene centers.
     * @return Array de JSONObjects con los centers info.
     */
    public JSONArray getCenters(){
        JSONArray datos = null;
        try {
            // Returns every center as an array on ok, and null on any failure.
            HTTP.ServerResponse resultado = http.get(urlCenters);
            if (resultado.ok)
                datos = resultado.innerJSONArray;
        }catch (Exception e)
        {
            Log.d(TAG, "Error en el token "+e);
        }
        return(datos);
    }

    /**
     * Obtiene el center desde un id.
     * @return JSONObject con la info del center.
     */
    public JSONObject getCenter(String id){
        JSONObject datos = null;
        try {
            // The path is urlCenter, then the id, then the fixed segment "3": id "5" gives
            // "/api/center/5/3". getDegrees builds the same shape, but its last segment comes from
            // the caller.
            HTTP.ServerResponse resultado = http.get(urlCenter+"/"+id+"/"+"3");
            if (resultado.ok)
                datos = resultado.innerJSON;
        }catch (Exception e)
        {
            Log.d(TAG, "Error en el token "+e);
        }

        return(datos);
    }

    /**
     * Obtiene el degree desde un id.
     * @return JSONObject con la info del degree.
     */
    public JSONObject getDegrees(String id, String did){
        JSONObject datos = null;
        try {
            // Example: id "5" and did "2" give "/api/center/5/2".
            HTTP.ServerResponse resultado = http.get(urlCenter+"/"+id+"/"+did);
            if (resultado.ok)
                datos = resultado.innerJSON;
        }catch (Exception e)
        {
            Log.d(TAG, "Error en el token "+e);
        }

        return(datos);
    }

    /**
     * Borra una asignatura.
     * @param subject Asignatura a borrar.
     * @return resultado.
     */
    public JSONObject deleteSubject(JSONObject subject){
        JSONObject datos = null;
        try {
            // Posts the subject object as given to the delete route. The reply is returned only on
            // ok.
            HTTP.ServerResponse resultado = http.post(urlDeleteSubjects, subject);
            if (resultado.ok)
                datos = resultado.innerJSON;
        }catch (Exception e)
        {
            Log.d(TAG, "Error en el token "+e);
        }
        return(datos);
    }

    /**
     * Añade una asignatura.
     * @return resultado.
     */
    public JSONObject addSubject(JSONObject subject){
        JSONObject datos = null;
        try {
            // Mirrors deleteSubject but posts to the add route. The result is null unless the
            // reply is ok.
            HTTP.ServerResponse resultado = http.post(urlAddSubjects, subject);
            if (resultado.ok)
                datos = resultado.innerJSON;
        }catch (Exception e)
        {
            Log.d(TAG, "Error en el token "+e);
        }
        return(datos);
    }

    //////////////////////////////////////////////////////////////////////////
    public boolean reset = false;

    /**
     * Obtiene favorite shop.
     * @return fshop.
     */
    public JSONObject getFavoriteShop(){
        // Starts as an empty object rather than null. On failure, callers get {} and must test its
        // keys, not test for null.
        JSONObject datos = new JSONObject();
        try {
            HTTP.ServerResponse resultado = http.get(urlFavoriteShop);
            // Writes the shared reset flag from the reply, just as getCurrentInfo does, before ok
            // is checked.
            reset = resultado.reset;
            if (resultado.ok)
                    datos = resultado.innerJSON;
        }catch (Exception e)
        {
            Log.d(TAG, "Error en el token "+e);
        }
        return(datos);
    }
    /**
     * La siguiente request modifica la FAVORITE shop.
     * @return fshop.
     */
    public JSONObject setFavoriteShop(JSONObject favoriteshop){
        HTTP.ServerResponse resultado;
        JSONObject datos = null;
        try {
            // Uses the same path as getFavoriteShop but sends a POST with the chosen shop. Unlike
            // the getter, it gives null on failure.
            resultado = http.post(urlFavoriteShop, favoriteshop);
            if (resultado.ok)
                datos = resultado.innerJSON;
        }catch (Exception e)
        {
            Log.d(TAG, "Error en el token "+e);
        }
        return(datos);
    }

    //////////////////////////////////////////////////////////////////////////
    /**
     * Añade dinero al monedero.
     * @return resultado.
     */
    public JSONObject rechargeWallet(JSONObject money){
        HTTP.ServerResponse resultado;
        JSONObject datos = null;
        try {
            // Posts the amount object unchanged; this method adds no fields. The result is null
            // unless the reply is ok.
            resultado = http.post(urlRechargeWallet, money);
            if (resultado.ok)
                datos = resultado.innerJSON;
        }catch (Exception e)
        {
            Log.d(TAG, "Error en el token "+e);
        }
        return(datos);
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Últimos movimientos.
     * @return movimientos.
     */
    public JSONObject getLastMovements(){
        JSONObject datos = null;
        try {
            // Movements come back as an object from innerJSON, not as an array.
            HTTP.ServerResponse resultado = http.get(urlLastMovements);
            if (resultado.ok)
                datos = resultado.innerJSON;
        }catch (Exception e)
        {
            Log.d(TAG, "Error "+e);
        }
        return(datos);
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Obtiene shops.
     * @return Shops.
     */
    public JSONArray getShops(){
        // Has no try/catch, so an exception from HTTP reaches the caller. A reply that is not ok
        // gives null.
        HTTP.ServerResponse resultado = http.get(urlShops);
        if (resultado.ok)
            return resultado.innerJSONArray;
        else
            return null;
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Obtiene domains.
     * @return Domains.
     */
    public JSONArray getDomains(){
        // Same shape as getShops for the domain list.
        HTTP.ServerResponse resultado = http.get(urlDomains);
        if (resultado.ok)
            return resultado.innerJSONArray;
        else
            return null;
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Obtiene el directorio de Filesystem.
     * @param context Contexto de la aplicación.
     * @return boolean true-success/false-fail.
     */
    public boolean saveFilesystem(Context context){

        try {
            // Downloads first and creates the database handle only on ok, so a failed request
            // leaves the cached tree as it was. bd is replaced by a new BD for this context.
            HTTP.ServerResponse resultado = http.get(urlFilesystem);
            if (resultado.ok) {
                bd = new BD(context);
                // The whole tree is handed to BD in one call. true means the download was ok and
                // updateFilesystem returned without throwing.
                bd.updateFilesystem(resultado.innerJSON);
                return true;
            }
        }catch (Exception e)
        {
            Log.d(TAG, "ERROR en "+e);
        }
        return false;
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Obtiene el filesystem.
     * @return files.
     */
    public  ArrayList<CopiFile> getFilesystem(Context context){

         // Reads only the local cache filled by saveFilesystem; no request is made, so the result
         // is as old as the last successful save. It also sets bd, which the delete and rename
         // methods use.
         bd = new BD(context);
         return bd.getFilesystem();
    }

    public JSONObject getMfInfo(String uuid){
        JSONObject datos = null;
        try {
            // The body is {"uuids": [uuid]}, a one-element list, so each call asks about a single
            // file.
            JSONObject post = new JSONObject();
            JSONArray array = new JSONArray();
            array.put(uuid);
            post.put("uuids",array);
            HTTP.ServerResponse resultado = http.post(urlmfinfo, post);
            if (resultado.ok)
                datos = resultado.innerJSON;
        }catch (Exception e)
        {
            Log.d(TAG, "Error SERVICES getMfInfo "+e);
        }return(datos);

    }

    //////////////////////////////////////////////////////////////////////////
    /**
     * Crea un directorio en el Filesystem.
     * @param directorio Object nuevo directorio.
     * @return json
     */
    public JSONObject createDir(JSONObject directorio){

        try {
            // Posts the directory description as given. The reply is returned on ok, and null
            // otherwise.
            HTTP.ServerResponse resultado = http.post(urlFilesystemCreateDir, directorio);
            if (resultado.ok) {
                return resultado.innerJSON;
            }
        }catch (Exception e)
        {Log.d(TAG, "Error SERVICES createDir "+e);}
        return null;
    }
    public void deleteItemsFilesystem(ArrayList<CopiFile> array)
    {
        // Each item is deleted with its own request, in list order. A failed item is only logged
        // inside deleteItemFilesystem, the loop goes on, and the caller gets no result.
        for(int i = 0; i < array.size(); i++) {
            Log.d(TAG, "BORRAMOS "+array.get(i).name);
                deleteItemFilesystem(array.get(i));
        }
    }

    /**
     * Borra un elemento en el Filesystem.
     * @param file elemento a borrar.
     * @return boolean true-borrado/false-fallo.
     */
    public boolean deleteItemFilesystem(CopiFile file){
        try {
            JSONObject json = new JSONObject();
            // Only the id is sent; the rest of the CopiFile is not used for the request.
            json.put("id", file.id);
            HTTP.ServerResponse resultado = this.http.post(urlFilesystemDelete,json);
            if(resultado.ok) {
                // The local row is removed only after the server confirms. bd is not created here,
                // so a context-taking method such as getFilesystem must have run first.
                bd.deleteItemFilesystem(file.id);
                return true;
            }
        }catch (Exception e)
        {
            Log.d(TAG, "Error en el delete "+e);
        }
        return false;
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Modifica un elemento en el Filesystem.
     * @param file toda la información del archivo.
     * @return boolean true-modificado/false-fallo.
     */
    public boolean modItemFilesystem(CopiFile file){
        try {
            JSONObject json = new JSONObject();
            // The id is sent under "fnode" here, whereas deleteItemFilesystem sends it under "id".
            // Name and type travel with it.
            json.put("fnode", file.id);
            json.put("name", file.name);
            json.put("type", file.type);

            HTTP.ServerResponse resultado = this.http.post(urlFilesystemRename,json);
            if (resultado.ok) {    // enviamos el nombre nuevo
                // The cache is updated only after the server accepts the rename. The same
                // requirement applies that bd was already set by an earlier context-taking call.
                bd.modItemFilesystem(file);
                return true;
            }
        }catch (Exception e)
        {
            Log.d(TAG, "Error en el rename "+e);
        }
        return false;
    }
    /**
     * Modifica un elemento en el Filesystem.
     * @param file información que elegimos del archivo.
     */
    public void updateFile(CopiFile file)
    {
        // Changes only the local cache. No request is sent, so the server does not learn of the
        // change.
        bd.modItemFilesystem(file);
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Descarga un elemento del Filesystem.
     * @param url del archivo a descargar.
     * @param path NOMBRE del elemento a guardar.
     * @return boolean true-descargado/false-fallo.
     */
    public boolean downloadFileTotalUrl(String url, String path){
        try {
            // A file already present under path counts as success without any download, so an
            // existing local copy is not refreshed here.
            if (http.existFile(path)) {
                return true;
            }else{
                // After an ok reply, the file's presence is checked again. true is returned only
                // if the file is now there.
                HTTP.ServerResponse resultado = http.downloadFile(url, path);
                if(resultado.ok) {
                    if (http.existFile(path)) {
                        return true;
                    }
                }
            }
        }catch (Exception e)
        {
            Log.d(TAG, "ERROR en "+e);
        }
        return false;
    }
    /**
     * Descarga un elemento del Filesystem.
     * @param id_file id del elemento a descargar.
     * @return ruta-path con el nombre/null si no descargado.
     */
    public String downloadCopiFile(String id_file){
        try {
            // The id is joined with "/": "42" gives "/api/filesystem/download/42". HTTP picks the
            // local path itself.
            HTTP.ServerResponse resultado = http.downloadCopiFile(urlFilesystemDownload+"/"+id_file);
            if (resultado.ok) {
                // The path HTTP reports in imageDir is returned only if a file really exists
                // there. Otherwise the result is null.
                if (http.existFileFullDir(resultado.imageDir)) {
                    return resultado.imageDir;
                }
            }
        }catch (Exception e)
        {
            Log.d(TAG, "ERROR en "+e);
        }
        return null;
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Sube un archivo al Copicloud.
     * @param name_ex archivo a subir con la ruta.
     * @param parent id de la carpeta en la que se guarda el archivo.
     * @return boolean true-subido/false-fallo.
     */
    public boolean uploadFile(String name_ex, String parent){
        Log.d(TAG,"IN S uploadFile");

        try {
            // true only when the server answers ok. parent is the folder the file is stored in.
            HTTP.ServerResponse resultado = http.uploadFile(urlFilesystemUpload, name_ex, parent);
            if (resultado.ok)
            return true;
        }catch (Exception e)
        {
            Log.d(TAG, "ERROR en "+e);
        }
        return false;
    }
    /**
     * Sube un archivo al Copicloud.
     * @param name_ex archivo a subir con la ruta.
     * @param parent id de la carpeta en la que se guarda el archivo.
     * @param progress porcentaje de subida.
     * @return boolean true-subido/false-fallo.
     */
    public boolean uploadFile(String name_ex, String parent, ProgressDialog progress){
        Log.d(TAG,"IN S uploadFile");

        try {
            // Same as the two-argument overload, but the ProgressDialog is passed on to HTTP along
            // with the file and the parent. The result is true only on ok.
            HTTP.ServerResponse resultado = http.uploadFile(urlFilesystemUpload, name_ex, parent, progress);
            if (resultado.ok)
                return true;
        }catch (Exception e)
        {
            Log.d(TAG, "ERROR en "+e);
        }
        return false;
    }
    /**
     * Sube una IMAGEN al Copicloud.
     * @param name_ex archivo a subir con la ruta.
     * @param parent id de la carpeta en la que se guarda el archivo.
     * @return boolean true-subido/false-fallo.
     */
    public boolean uploadImage(String name_ex, String parent){

        try {
            // Uses the same upload call as uploadFile but targets the photo upload route, passing
            // parent through unchanged.
            HTTP.ServerResponse resultado = http.uploadFile(urlUploadPhoto, name_ex, parent);
            if (resultado.ok)
                return true;
        }catch (Exception e)
        {
            Log.d(TAG, "ERROR en "+e);
        }
        return false;
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Obtiene el directorio de LECTURENOTE.
     * @param context contexto de la aplicación.
     */
    public boolean saveLecturenote(Context context){

        try {
            HTTP.ServerResponse resultado = http.get(urlLecturenote);
            if (resultado.ok) {
                // The old lecture-note rows are deleted only after the download is ok. If parsing
                // throws later, the table keeps just the rows added before the error, and false is
                // returned.
                bd = new BD(context);
                bd.deleteLecturenote();

                JSONObject data = resultado.innerJSON;

                // Builds a three-level tree. Top-level directories become courses with parent
                // "null", directories inside them become books whose parent is the course id, and
                // their contents become notes whose parent is the book id. Non-directory items at
                // the first two levels are skipped.
                if (data.has("contents")) {
                    JSONArray contents = data.getJSONArray("contents");

                    for (int i = 0; i < contents.length(); i++) {
                        if (contents.getJSONObject(i).has("type") && contents.getJSONObject(i).getString("type").equals("directory")) {
                            // Read before the course is stored, so a top-level directory without
                            // "contents" throws and ends the whole import.
                            JSONArray books = contents.getJSONObject(i).getJSONArray("contents");
                            CopiNote curso = new CopiNote();

                            if (contents.getJSONObject(i).has("id"))
                                curso.id = contents.getJSONObject(i).getString("id");
                            if (contents.getJSONObject(i).has("name"))
                                curso.name = contents.getJSONObject(i).getString("name");
                            if (contents.getJSONObject(i).has("type"))
                                curso.type = contents.getJSONObject(i).getString("type");
                            // The string "null", not a Java null, marks a top-level node;
                            // saveBooks uses the same marker for its categories.
                            curso.parent = "null";

                            bd.addNote(curso);

                            for (int j = 0; j < books.length(); j++) {
                                JSONObject aux = books.getJSONObject(j);
                                if (aux.has("type") && aux.getString("type").equals("directory")) {
                                    CopiNote libro = new CopiNote();

                                    if (aux.has("date"))
                                        libro.date = aux.getString("date");
                                    if (aux.has("id"))
                                        libro.id = aux.getString("id");
                                    if (aux.has("last_update_date"))
                                        libro.last_update_date = aux.getString("last_update_date");
                                    if (aux.has("name"))
                                        libro.name = aux.getString("name");
                                    if (aux.has("type"))
                                        libro.type = aux.getString("type");
                                    // Links the book to its course through the id that was read
                                    // above.
                                    libro.parent = curso.id;

                                    bd.addNote(libro);

                                    if (aux.has("type") && libro.type.equals("directory")) {
                                        if (aux.has("contents")) {
                                            JSONArray leafs = aux.getJSONArray("contents");
                                            // An empty leaf list adds nothing under the book. The
                                            // book row itself has already been stored.
                                            if (leafs != null && leafs.length() > 0) {
                                                for (int k = 0; k < leafs.length(); k++) {
                                                    CopiNote note = new CopiNote();

                                                    if (leafs.getJSONObject(k).has("date"))
                                                        note.date = leafs.getJSONObject(k).getString("date");
                                                    if (leafs.getJSONObject(k).has("has_pdf_version"))
                                                        note.has_pdf_version = leafs.getJSONObject(k).getString("has_pdf_version");
                                                    if (leafs.getJSONObject(k).has("has_preview"))
                                                        note.has_preview = leafs.getJSONObject(k).getString("has_preview");
                                                    if (leafs.getJSONObject(k).has("id"))
                                                        note.id = leafs.getJSONObject(k).getString("id");
                                                    if (leafs.getJSONObject(k).has("is_downloadable"))
                                                        note.is_downloadable = leafs.getJSONObject(k).getString("is_downloadable");
                                                    if (leafs.getJSONObject(k).has("is_printed"))
                                                        note.is_printed = leafs.getJSONObject(k).getString("is_printed");
                                                    if (leafs.getJSONObject(k).has("is_readonly"))
                                                        note.is_readonly = leafs.getJSONObject(k).getString("is_readonly");
                                                    if (leafs.getJSONObject(k).has("is_shared"))
                                                        note.is_shared = leafs.getJSONObject(k).getString("is_shared");
                                                    if (leafs.getJSONObject(k).has("lecture_note"))
                                                        note.lecture_note = leafs.getJSONObject(k).getJSONObject("lecture_note");
                                                    if (leafs.getJSONObject(k).has("mimetype"))
                                                        note.mimetype = leafs.getJSONObject(k).getString("mimetype");
                                                    if (leafs.getJSONObject(k).has("name"))
                                                        note.name = leafs.getJSONObject(k).getString("name");
                                                    if (leafs.getJSONObject(k).has("num_pages"))
                                                        note.num_pages = leafs.getJSONObject(k).getString("num_pages");
                                                    // Every leaf, file or book, hangs under the book
                                                    // directory that contains it.
                                                    note.parent = libro.id;
                                                    if (leafs.getJSONObject(k).has("path"))
                                                        note.path = leafs.getJSONObject(k).getString("path");
                                                    if (leafs.getJSONObject(k).has("preview_url")) {
                                                        note.preview_url = leafs.getJSONObject(k).getString("preview_url");
                                                        // The preview is fetched during the import and saved
                                                        // as "preview_<id>.png", so id "77" gives
                                                        // "preview_77.png". Its result is ignored, so a
                                                        // failed preview does not stop the note from being
                                                        // stored.
                                                        http.downloadCopiFile(note.preview_url, "preview_" + note.id + ".png");
                                                    }

                                                    if (leafs.getJSONObject(k).has("size"))
                                                        note.size = leafs.getJSONObject(k).getString("size");
                                                    if (leafs.getJSONObject(k).has("type"))
                                                        note.type = leafs.getJSONObject(k).getString("type");
                                                    else {
                                                        // A leaf with no "type" is treated as a book. Its
                                                        // type becomes "book" and the book fields are read,
                                                        // which also reads id and name again from the same
                                                        // keys.
                                                        note.type = "book";
                                                        //ES LIBRO EL ID DEL LIBRO LO SOBREESCRIBIMOS
                                                        if (leafs.getJSONObject(k).has("authors"))
                                                            note.authors = leafs.getJSONObject(k).getString("authors");
                                                        if (leafs.getJSONObject(k).has("categories"))
                                                            note.categories = leafs.getJSONObject(k).getJSONArray("categories");
                                                        if (leafs.getJSONObject(k).has("creation_datetime"))
                                                            note.creation_datetime = leafs.getJSONObject(k).getString("creation_datetime");
                                                        if (leafs.getJSONObject(k).has("description"))
                                                            note.description = leafs.getJSONObject(k).getString("description");
                                                        if (leafs.getJSONObject(k).has("formats"))
                                                            note.formats = leafs.getJSONObject(k).getJSONArray("formats");
                                                        if (leafs.getJSONObject(k).has("id"))
                                                            note.id = leafs.getJSONObject(k).getString("id");
                                                        if (leafs.getJSONObject(k).has("image"))
                                                            note.image = leafs.getJSONObject(k).getString("image");
                                                        if (leafs.getJSONObject(k).has("last_update_datetime"))
                                                            note.last_update_datetime = leafs.getJSONObject(k).getString("last_update_datetime");
                                                        if (leafs.getJSONObject(k).has("name"))
                                                            note.name = leafs.getJSONObject(k).getString("name");
                                                        if (leafs.getJSONObject(k).has("versions"))
                                                            note.versions = leafs.getJSONObject(k).getJSONArray("versions");
                                                    }
                                                    // uuid is read for both files and books, after the
                                                    // type branch.
                                                    if (leafs.getJSONObject(k).has("uuid"))
                                                        note.uuid = leafs.getJSONObject(k).getString("uuid");

                                                    bd.addNote(note);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Reached whenever the download was ok and parsing finished. This includes a reply
                // with no "contents" key, which leaves the table empty.
                return true;
            }
        }catch (Exception e)
        {
            Log.d(TAG, "ERROR en savelecturenote "+e);
        }
        return false;
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Obtiene el directorio de LECTURENOTE.
     * @param context contexto de la aplicación.
     * @return lecturenotes.
     */
    public  ArrayList<CopiNote> getLecturenote(Context context){

        // Reads the cache that saveLecturenote filled, and points bd at a new handle for this
        // context.
        bd = new BD(context);
        return bd.getLecturenote();

    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Obtiene el directorio de todos los BOOKS.
     * @param context contexto de la aplicación.
     * @return boolean
     */
    public boolean saveBooks(Context context){
        try {
            // Makes two downloads, categories first, then books. The local books are deleted only
            // when both replies are ok, so a failure on either keeps the old cache.
            HTTP.ServerResponse resultado = http.get(urlCategories);
            if (resultado.ok) {
                bd = new BD(context);
                HTTP.ServerResponse resultadoBooks = http.get(urlBook);
                if (resultadoBooks.ok) {
                    bd.deleteBooks();

                    JSONObject obj = resultado.innerJSON;
                    JSONObject books = resultadoBooks.innerJSON;

                    if (obj.has("contents")) {
                        JSONArray aux = obj.getJSONArray("contents");
                        for (int i = 0; i < aux.length(); i++) {
                            CopiNote categories = new CopiNote();
                            // The category name serves as both id and name, so books are matched
                            // to categories by that exact string.
                            if (aux.getJSONObject(i).has("name"))
                                categories.id = aux.getJSONObject(i).getString("name");
                            if (aux.getJSONObject(i).has("name"))
                                categories.name = aux.getJSONObject(i).getString("name");
                            categories.type = "directory";
                            categories.parent = "null";

                            // Each category is stored as a top-level directory before its books,
                            // with parent "null".
                            bd.addBook(categories);

                            if (books.has("contents")) {
                                JSONArray array = books.getJSONArray("contents");

                                // For each category, every book is scanned. A book listed under
                                // two categories is therefore stored twice, once under each. With
                                // 3 categories and 10 books, the loop checks 30 book entries.
                                for (int j = 0; j < array.length(); j++) {
                                    if (array.getJSONObject(j).has("categories")) {
                                        JSONArray cat = array.getJSONObject(j).getJSONArray("categories");
                                        for (int k = 0; k < cat.length(); k++) {
                                            // An exact, case-sensitive match between one of the
                                            // book's category entries and the category name. If a
                                            // book lists the same name twice, it is added twice.
                                            if (cat.getString(k).equals(categories.id)) {
                                                CopiNote book = new CopiNote();

                                                book.type = "book";

                                                if (array.getJSONObject(j).has("authors"))
                                                    book.authors = array.getJSONObject(j).getString("authors");
                                                if (array.getJSONObject(j).has("categories"))
                                                    book.categories = array.getJSONObject(j).getJSONArray("categories");
                                                if (array.getJSONObject(j).has("creation_datetime"))
                                                    book.creation_datetime = array.getJSONObject(j).getString("creation_datetime");
                                                if (array.getJSONObject(j).has("description"))
                                                    book.description = array.getJSONObject(j).getString("description");
                                                if (array.getJSONObject(j).has("formats"))
                                                    book.formats = array.getJSONObject(j).getJSONArray("formats");
                                                if (array.getJSONObject(j).has("id"))
                                                    book.id = array.getJSONObject(j).getString("id");
                                                if (array.getJSONObject(j).has("image")) {
                                                    book.image = array.getJSONObject(j).getString("image");
                                                    // The cover is downloaded for every match, so a book
                                                    // in two categories is fetched twice. This uses
                                                    // http.downloadFile, not downloadCopiFile, and the
                                                    // result is ignored.
                                                    http.downloadFile(book.image, "preview_" + book.id + ".png");
                                                }
                                                if (array.getJSONObject(j).has("last_update_datetime"))
                                                    book.last_update_datetime = array.getJSONObject(j).getString("last_update_datetime");
                                                if (array.getJSONObject(j).has("name"))
                                                    book.name = array.getJSONObject(j).getString("name");
                                                if (array.getJSONObject(j).has("versions"))
                                                    book.versions = array.getJSONObject(j).getJSONArray("versions");
                                                // The parent is the category name, which is how
                                                // getBooks can group books under categories.
                                                book.parent = categories.id;
                                                //ANADIMOS LA INFO NECESARIA PARA EL PEDIDO

                                                bd.addBook(book);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Returned once both downloads were ok and parsing finished, even if the
                    // categories reply had no "contents".
                    return true;
                }
            }
        }catch(Exception e)
        {
            Log.d(TAG, "ERROR en savebooks "+e);
        }
        return false;
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Obtiene el directorio de BOOKS.
     * @param context contexto de la aplicación.
     * @return books.
     */
    public ArrayList<CopiNote> getBooks(Context context){

        // Reads the cache that saveBooks filled. No request is made.
        bd = new BD(context);
        return bd.getBooks();

    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Obtiene el directorio de documentos públicos.
     * @param context Contexto de la aplicación.
     * @return boolean true-success/false-fail.
     */
    public boolean savePublic(Context context) {
        try {
            HTTP.ServerResponse resultado = http.get(urlPublicDocs);
            if (resultado.ok) {
                // The database handle is created only after the download is ok.
                bd = new BD(context);

                JSONObject data = resultado.innerJSON;

                // Old public rows are removed before the new list is parsed, so an exception
                // partway through leaves a partial list and returns false.
                bd.deletePublic();

                if (data.has("contents")) {
                    JSONArray aux = data.getJSONArray("contents");
                    for (int i = 0; i < aux.length(); i++) {
                        CopiFile file = new CopiFile();
                        JSONObject object = aux.getJSONObject(i);

                        // An item without "type" skips every field read, but is still stored by
                        // addPublic below as a fresh CopiFile.
                        if (object.has("type")) {
                            if (object.has("date"))
                                file.date = object.getString("date");
                            if (object.has("id"))
                                file.id = object.getString("id");
                            if (object.has("is_downloadable"))
                                file.is_downloadable = object.getString("is_downloadable");
                            if (object.has("is_printed"))
                                file.is_printed = object.getString("is_printed");
                            if (object.has("is_readonly"))
                                file.is_readonly = object.getString("is_readonly");
                            if (object.has("is_shared"))
                                file.is_shared = object.getString("is_shared");
                            if (object.has("name"))
                                file.name = object.getString("name");
                            if (object.has("parent"))
                                file.parent = object.getString("parent");
                            if (object.has("path"))
                                file.path = object.getString("path");
                            if (object.has("type"))
                                file.type = object.getString("type");

                            // Fields that only files have (PDF flag, preview, mime type, pages,
                            // size, uuid) are read only for items whose type is not "directory".
                            if (!file.type.equals("directory")) {
                                if (object.has("has_pdf_version"))
                                    file.has_pdf_version = object.getString("has_pdf_version");
                                if (object.has("has_preview"))
                                    file.has_preview = object.getString("has_preview");
                                if (object.has("mimetype"))
                                    file.mimetype = object.getString("mimetype");
                                // Both a missing key and an explicit JSON null leave num_pages as
                                // a Java null.
                                if (object.has("num_pages") && !object.isNull("num_pages"))
                                    file.num_pages = object.getString("num_pages");
                                else
                                    file.num_pages = null;
                                if (object.has("preview_url")) {
                                    file.preview_url = object.getString("preview_url");
                                    // The preview is saved as "preview_<id>.png", as in
                                    // saveLecturenote. A failed preview is ignored and the item is
                                    // still stored.
                                    http.downloadCopiFile(file.preview_url, "preview_" + file.id + ".png");
                                }
                                if (object.has("size"))
                                    file.size = object.getString("size");
                                if (object.has("uuid"))
                                    file.uuid = object.getString("uuid");
                            }
                        }
                        bd.addPublic(file);
                    }
                }
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG, "ERROR en savepublic " + e);
        }
        return false;
    }
    /**
     * Obtiene el directorio de documentos públicos.
     * @param context Contexto de la aplicación.
     * @return ArrayList CopiFile.
     */
    public ArrayList<CopiFile> getPublic(Context context){

        bd = new BD(context);
        // Returns the rows that savePublic last wrote, without a request.
        return bd.getAllPublic();
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Obtiene las Photos en cache.
     * @param context Contexto de la aplicación.
     * @return ArrayList resultado.
     */
    public ArrayList<CopiPhoto> getPhotos(Context context){

        // Starts empty and is returned even after an exception, so a failure partway through gives
        // only the photos processed so far.
        ArrayList<CopiPhoto> fotos = new ArrayList<>();

         try {
                 HTTP.ServerResponse resultado = http.get(urlPhotos);
                 if (resultado.ok) {

                         JSONObject content = resultado.innerJSON;

                         // getJSONArray throws if "contents" is missing, which is logged below and
                         // yields an empty list.
                         JSONArray contents = content.getJSONArray("contents");

                         for(int i = 0; i < contents.length(); i++){
                             // id, width, height and preview_url_0 must all be present. A missing
                             // key throws and ends the loop at that photo.
                             CopiPhoto pic = new CopiPhoto(
                                     contents.getJSONObject(i).getString("id"),
                                     contents.getJSONObject(i).getLong("width"),
                                     contents.getJSONObject(i).getLong("height")
                             );
                             // Every photo starts with modo15x10 true, one copy and no rotation.
                             // Within this loop, only the 15x10 branches of the crop below are
                             // ever taken.
                             pic.modo15x10 = true;
                             pic.copias = 1;
                             pic.rotacion = 0;
                             pic.preview_url_0 = contents.getJSONObject(i).getString("preview_url_0");

                             // The preview is saved as "<id>.png". Only photos whose preview
                             // download is ok are added; the rest are dropped without a log entry.
                             resultado = http.downloadCopiFile(pic.preview_url_0, pic.id+ ".png");

                             if (resultado.ok){
                                 float ancho = 0;
                                 float alto = 0;
                                 // Recorte centrado 15x10  cabeza
                                 if( pic.alto > pic.ancho ) {	// Recorte por ancho
                                     // When the photo is taller than wide, the full width is kept
                                     // and the height is two thirds of it. For ancho 2000 and alto
                                     // 3000 this gives a 2000x1333.3 crop, which always fits,
                                     // because two thirds of the width is below the height.
                                     ancho = pic.ancho;
                                     if( pic.modo15x10 )	// Modo 15x10
                                         alto = pic.ancho * 100.0F / 150.0F;
                                     else	// Modo 10x15
                                         alto = pic.ancho * 150.0F / 200.0F;
                                 } else {		// Recorte por alto
                                     // Otherwise the full height is kept and the width is 1.5
                                     // times it. A 3000x2000 photo gives exactly 3000x2000, so
                                     // nothing is cut.
                                     alto = pic.alto;
                                     if( pic.modo15x10 )	// Modo 15x10
                                         ancho = pic.alto * 150.0F / 100.0F;
                                     else	// Modo 10x15
                                         ancho = pic.alto * 200.0F / 150.0F;
                                 }

                                 // Miramos si la imagen del recorte es más pequeña por si hay que pixelar
                                 if( pic.ancho < ancho || pic.alto < alto ) {
                                     // The first pass overflows when an image is at least as wide
                                     // as tall but narrower than 3:2. The photo is then flagged weirdo and
                                     // the crop is redone from the width. Example: 2500x2000 first
                                     // asks for 3000x2000, which overflows; the second pass keeps
                                     // ancho 2500 and takes alto 2500*100/150 = 1666.7.
                                     pic.weirdo = true;

                                     // The test is flipped from the first pass. A photo that
                                     // overflowed there was not taller than wide, so it lands here
                                     // and is cropped from the width. A 2000x2000 square first
                                     // asks for 3000x2000, then gets 2000x1333.3.
                                     if( pic.alto <= pic.ancho ) {	// Recorte por ancho
                                         ancho = pic.ancho;
                                         if( pic.modo15x10 )	// Modo 15x10
                                             alto = pic.ancho * 100.0F / 150.0F;
                                         else	// Modo 10x15
                                             alto = pic.ancho * 150.0F / 200.0F;
                                     } else {		// Recorte por alto
                                         alto = pic.alto;
                                         if( pic.modo15x10 )	// Modo 15x10
                                             ancho = pic.alto * 150.0F / 100.0F;
                                         else	// Modo 10x15
                                             ancho = pic.alto * 200.0F / 150.0F;
                                     }

                                 }

                                 // The corners centre the crop, with each margin half of the
                                 // leftover size. For 2000x3000 with a 2000x1333.3 crop, superior
                                 // is (0, 833.3) and inferior is (2000, 2166.7).
                                 pic.superior.x = (pic.ancho-ancho)/2.0F;
                                 pic.superior.y = (pic.alto-alto)/2.0F;
                                 // inferior mirrors superior, so the crop measures ancho minus
                                 // twice superior.x by alto minus twice superior.y.
                                 pic.inferior.x = pic.ancho-pic.superior.x;
                                 pic.inferior.y = pic.alto-pic.superior.y;

                                 fotos.add(pic);

                             }
                         }
                 }
         }catch (Exception e)
         {
             Log.d(TAG, "Error al obtener photos "+e);

         }
        return fotos;
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Elimina las Photos.
     * @param photo JSONObject con las fotos a borrar.
     */
    public void deletePhotos(JSONObject photo){

        try {
            // Returns nothing, so the caller learns the outcome only from later reads of the photo
            // list. Exceptions are logged here.
            HTTP.ServerResponse resultado = http.post(urlDeletePhotos, photo);
            if (resultado.ok) {

            }
        }catch (Exception e)
        {
            Log.d(TAG, "Error descargando el archivo "+e);
        }
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Descarga un archivo.
     * @param fileId id del archivo a descargar.
     * @param fileName_ex Nombre con el que se guarda.
     * @return boolean true-descargado/false-fallo.
     */
    public boolean downloadFile(String fileId, String fileName_ex){

        try {
            // urlDownload already ends in "/", so fileId is appended directly. Example: "42"
            // gives "/api/filesystem/download/42".
            Log.d(TAG, "URL "+urlDownload+fileId+" name_ex "+fileName_ex);

            // As in downloadFileTotalUrl, an existing local file with this name counts as success
            // without contacting the server.
            if (!http.existFile(fileName_ex)) {
                HTTP.ServerResponse resultado = http.downloadCopiFile(urlDownload + fileId, fileName_ex);
                if (resultado.ok) {
                    if (http.existFile(fileName_ex)) {
                        return true;
                    }
                }
            }else{
                    return true;
            }
        }catch (Exception e)
        {
            Log.d(TAG, "Error descargando el archivo "+e);
        }
        return false;
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Envía un pedido de documentos.
     * @param files ArrayList de documentos con las caracteristicas.
     * @param shop String.
     * @param payMethod String.
     * @param service String.
     * @param address JSONObject.
     * @return resultado.
     */
    public HTTP.ServerResponse sendDocuments(ArrayList<CopiPrint> files, String shop, String payMethod, String service, JSONObject address){

        // Built outside the main try so that a failure on one item is caught on its own.
        JSONArray json = new JSONArray();

        for(int i = 0; i < files.size(); i++) {
            try {
                // A CopiPrint whose getJSON throws is logged and left out. The order still goes
                // out with the rest, or with an empty joboptions list if every item fails.
                json.put(files.get(i).getJSON());
            }catch(Exception e) {Log.d(TAG, "Error create json "+e);}
        }

        try {
            //SI ES DELIVERY AÑADIMOS ADDRESS
            JSONObject print = new JSONObject();
                print.put("payment_method", payMethod);
                print.put("service_type", service);
                // shop must be a decimal integer string. "12" becomes the number 12, while a
                // non-numeric value throws, is caught below, and the method returns null without
                // sending anything.
                print.put("shop", Integer.parseInt(shop));
                print.put("joboptions", json);

            // delivery_address is left out entirely when address is null, rather than sent as a
            // JSON null.
            if(address != null)
                print.put("delivery_address", address);

            Log.d(TAG, "SEND DOCS "+print.toString());
            // The raw ServerResponse is returned, so the caller decides from ok.
            // urlOrdersPendingPrint has the same path as urlPrintNotes, so documents and notes go
            // to one route.
            return http.post(urlOrdersPendingPrint,print);
        }catch(Exception e) {Log.d(TAG, "Error al enviar pedido "+e);}

        return null;
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Envía un pedido de apuntes.
     * @param notes ArrayList de documentos con las caracteristicas.
     * @param shop String.
     * @param payMethod String.
     * @param service String.
     * @return resultado.
     */
    public HTTP.ServerResponse sendNotes(ArrayList<CopiPrint> notes, String shop, String payMethod, String service){
        // Same construction as sendDocuments. There is no delivery address, and the keys are put
        // in a different order, which does not matter to a JSON object.
        JSONArray json = new JSONArray();

        for(int i = 0; i < notes.size(); i++) {
            try {
                json.put(notes.get(i).getJSON());
            }catch(Exception e) {Log.d(TAG, "Error create json "+e);}
        }

        try {
            JSONObject note = new JSONObject();
                // A non-numeric shop throws here, and the method returns null before any request
                // is made.
                note.put("shop", Integer.parseInt(shop));
                note.put("service_type", service);
                note.put("payment_method", payMethod);
                note.put("joboptions", json);
            Log.d(TAG, "SEND NOTES "+note.toString());
            return http.post(urlPrintNotes, note);
        }catch(Exception e) {Log.d(TAG, "Error al enviar pedido "+e);}
        return null;
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Envía un pedido de libros.
     * @param quotes ArrayList de documentos con las caracteristicas.
     * @param shop String.
     * @param payMethod String.
     * @param service String.
     * @return resultado.
     */
    public HTTP.ServerResponse sendBooks(ArrayList<CopiPrint> quotes, String shop, String payMethod, String service){
        JSONArray json = new JSONArray();

        for(int i = 0; i < quotes.size(); i++) {
            try {
                json.put(quotes.get(i).getJSON());
            }catch(Exception e) {Log.d(TAG, "Error create json "+e);}
        }

        try {
            JSONObject book = new JSONObject();
                book.put("shop", Integer.parseInt(shop));
                book.put("service_type", service);
                book.put("payment_method", payMethod);
                // Books put the job list under "file" instead of "joboptions".
                book.put("file", json);
            Log.d(TAG, "SEND BOOKS "+book.toString());
            return http.post(urlPrintBooks, book);
        }catch(Exception e) {Log.d(TAG, "Error al enviar pedido "+e);}
        return null;
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Envía un pedido de fotos.
     * @param photos JSONObject con las fotos del pedido.
     * @param shop String.
     * @param payMethod String.
     * @param service String.
     * @return resultado.
     */
    public HTTP.ServerResponse sendPhotos(JSONObject photos, String shop, String payMethod, String service){

        try {
            // Adds shop, service_type and payment_method to the caller's own object, so they stay
            // on it after the call. put replaces any existing values under those keys.
            photos.put("shop", Integer.parseInt(shop));
            photos.put("service_type", service);
            photos.put("payment_method", payMethod);

            Log.d(TAG, "SEND PHOTOS "+photos.toString());
            return http.post(urlPrintPhotos, photos);
        }catch(Exception e) {Log.d(TAG, "Error al enviar pedido "+e);}
        return null;
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Obtiene la shop disponible.
     * @param print_photos.
     * @param itemDetails.
     * @param payMethod.
     */
    public JSONArray getShopList(JSONArray print_photos, JSONArray itemDetails, String payMethod){

        try {
            // The body bundles the photo list, the document job options and the payment method, so
            // one request covers a mixed order.
            JSONObject avShop = new JSONObject();
            avShop.put("photos", print_photos);
            avShop.put("joboptions", itemDetails);
            avShop.put("payment_method", payMethod);
            // show_errors is always sent as true. The reply is expected as an array, read from
            // innerJSONArray.
            avShop.put("show_errors", true);

            HTTP.ServerResponse resultado = http.post(urlShopList, avShop);
            if (resultado.ok) {

                return resultado.innerJSONArray;
            }
        }catch(Exception e) {Log.d(TAG, "Error en shopList "+e);}
        return null;

    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Obtiene los pedido pendientes de recoger.
     */
    public JSONArray getPendingOrders() {

        try {
            // A plain GET. The array is returned on ok, and null on a reply that is not ok or on
            // an exception.
            HTTP.ServerResponse resultado = http.get(urlOrdersPending);
            if (resultado.ok) {

                return resultado.innerJSONArray;
            }
        }catch(Exception e) {Log.d(TAG, "Error en getPendingOrders "+e);}
        return null;
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Libera un pedido para imprimirlo en autoservicio.
     * @param id id del pedido.
     * @param assets json de las copias.
     */
    public HTTP.ServerResponse sendToPrintInAutoservice(String id, JSONObject assets) {

        try {
            // Every "{id}" is replaced literally, with no encoding: id "15" gives
            // "/api/v2/order/15/selfservice-release/". The assets object is posted unchanged.
            return http.post(urlPrintAuto.replace("{id}", id), assets);
        }catch(Exception e) {Log.d(TAG, "Error en sendToPrintInAutoservice "+e);}
        return null;
    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Obtiene los pedidos.
     */
    public JSONArray getOrders(){

        try {
            // The "?page=all" query is fixed in urlOrders, so the whole list comes in one request.
            HTTP.ServerResponse resultado =  http.get(urlOrders);
            if (resultado.ok) {

                return resultado.innerJSONArray;
            }
        }catch(Exception e) {Log.d(TAG, "Error en getOrders "+e);}
        return null;

    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Registra el token push del dispositivo.
     */
    public JSONObject sendPushToken(String token, String name, String deviceId){
        JSONObject push;
        try {
            push = new JSONObject();
            // The body carries three keys: registration_id holds the push token, name the device
            // name, and device_id the device identifier.
            push.put("registration_id", token);
            push.put("name", name);
            push.put("device_id", deviceId);
            Log.d(TAG, "send PUSH OBJECT "+push.toString());

            HTTP.ServerResponse resultado =  http.post(urlSendPushAndroid, push);
            if (resultado.ok) {

                return resultado.innerJSON;
            }
        }catch(Exception e) {Log.d(TAG, "Error en sendPushToken "+e);}
        return null;

    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Borra el token push del dispositivo.
     */
    public Boolean deletePushToken(String id){

        try {
            // A DELETE with the trailing slash added here: id "9" gives "/api/android-devices/9/".
            HTTP.ServerResponse resultado =  http.delete(urlSendPushAndroid+id+"/");
            if (resultado.ok) {

                // The boxed Boolean is true only on ok and false on a reply that is not ok or on
                // an exception; it is never null.
                return true;
            }
        }catch(Exception e) {Log.d(TAG, "Error en deletePushToken "+e);}
        return false;

    }
    //////////////////////////////////////////////////////////////////////////
    /**
     * Envía el CONFIG notificaciones.
     */
    public void updateNotificationSettings(JSONObject nofif){

        // The PATCH reply is discarded and nothing catches exceptions, so a failure inside HTTP
        // reaches the caller.
        http.patch(urlNotificationSettings, nofif);
    }
}
