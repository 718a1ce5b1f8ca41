/*
 * Builds one shared Retrofit instance over an OkHttp client and, from it, creates on demand a
 * single proxy for each REST interface: accounts, users, JWT, products, sharing, projects and
 * image upload. A caller gets a proxy through its Get method. That method asks getApi, which asks
 * GetRetrofit, which in turn uses getOkHttpClientBuilder for the platform trust manager, 30-second
 * timeouts and basic logging. The Retrofit instance, the base URL and every proxy live in static
 * fields shared across the app. SetBaseUrl clears all of them so the next Get call rebuilds
 * against the new address. Every endpoint path begins with a culture segment, and calls that need
 * auth take the token as an Authorization header argument.
 */
package com.zenvetia.worldcam.retrofit;

import android.util.Log;

import com.zenvetia.worldcam.activity.Global;
import com.zenvetia.worldcam.def.AppDef;
import com.zenvetia.worldcam.retrofit.model.JwtModel;
import com.zenvetia.worldcam.retrofit.model.NewProjectModel;
import com.zenvetia.worldcam.retrofit.model.PanoModel;
import com.zenvetia.worldcam.retrofit.model.SetUserDataModel;
import com.zenvetia.worldcam.retrofit.model.ShareModel;
import com.zenvetia.worldcam.retrofit.model.UpdatePanoModel;
import com.zenvetia.worldcam.retrofit.model.UpdateProjectModel;
import com.zenvetia.worldcam.retrofit.model.UserModel;
import com.zenvetia.worldcam.retrofit.result.AddImageResult;
import com.zenvetia.worldcam.retrofit.result.AddPanoResult;
import com.zenvetia.worldcam.retrofit.result.DeleteResult;
import com.zenvetia.worldcam.retrofit.result.ForgetPasswordResult;
import com.zenvetia.worldcam.retrofit.result.GetProjectResult;
import com.zenvetia.worldcam.retrofit.result.JwtResult;
import com.zenvetia.worldcam.retrofit.result.NewProjectResult;
import com.zenvetia.worldcam.retrofit.result.ProductResult;
import com.zenvetia.worldcam.retrofit.result.ProjectResult;
import com.zenvetia.worldcam.retrofit.result.ResendConfirmEmailResult;
import com.zenvetia.worldcam.retrofit.result.SetUserDataResult;
import com.zenvetia.worldcam.retrofit.result.ShareResult;
import com.zenvetia.worldcam.retrofit.result.UpdateResult;
import com.zenvetia.worldcam.retrofit.result.UserDataResult;
import com.zenvetia.worldcam.retrofit.result.UserResult;
import com.zenvetia.worldcam.util.StringUtil;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class RestfulClient {



    /**
     * HTTP status values that callers can compare with response codes. ERROR_CODE_TIME_EXCEED is
     * -1, which lies outside the HTTP status range, so it can never equal a real server status.
     */
    public static final int ERROR_CODE_IS_SUCCESSFUL = 200;
    public static final int ERROR_CODE_DATA_TYPE_ERROR = 400;
    public static final int ERROR_CODE_UNAUTHORIZED = 401;
    public static final int ERROR_CODE_RESOURCE_NOT_FOUND = 404;
    public static final int ERROR_CODE_UPLOAD_LIMIT = 406;
    public static final int ERROR_CODE_INTERNAL_SERVER_ERROR = 500;
    public static final int ERROR_CODE_TIME_EXCEED = -1;
    private static String TAG =  AppDef.LOGO_TAG + "/restful";

    /**
     * Cached Retrofit instance. It stays null until GetRetrofit runs with a valid base URL, and
     * SetBaseUrl resets it.
     */
    private static Retrofit sRetrofit = null;
    /**
     * Copied from Global.baseUrl once, when the class loads. A later change to Global.baseUrl has
     * no effect here unless SetBaseUrl is called.
     */
    private static String sBaseUrl =  Global.baseUrl;
    /**
     * Proxy caches, one per interface. Each is null until its Get method first runs, and
     * SetBaseUrl resets them all.
     */
    private static User sUser = null;
    private static Jwt sJwt = null;
    private static Product sProduct = null;
    private static Account sAccount = null;
    private static Project sProject = null;
    private static Share sShare = null;
    private static Image sImage = null;

    /**
     * A Retrofit proxy keeps the base URL of the instance that created it. Clearing only the URL
     * would therefore leave old proxies sending to the previous host, so every cached object is
     * dropped and rebuilt lazily on the next Get call.
     */
    public static void SetBaseUrl(String url){
        sRetrofit = null;
        sBaseUrl = url;
        sUser = null;
        sJwt = null;
        sProduct = null;
        sAccount = null;
        sProject = null;
        sShare = null;
        sImage = null;
    }

    /**
     * Each Get method writes getApi's result back into its field, so the proxy is created once and
     * then reused. Synchronizing on the class keeps two threads from creating two proxies at the
     * same moment.
     */
    public synchronized static Image GetImage(){ return sImage = getApi(sImage, Image.class); }
    public synchronized static Account GetAccount(){ return sAccount = getApi(sAccount, Account.class); }
    public synchronized static Share GetShare(){ return sShare = getApi(sShare, Share.class); }
    public synchronized static Project GetProject(){ return sProject = getApi(sProject, Project.class); }
    public synchronized static Product GetProduct(){ return sProduct = getApi(sProduct, Product.class); }
    public synchronized static Jwt GetJwt(){ return sJwt = getApi(sJwt, Jwt.class); }
    public synchronized static User GetUser(){ return sUser = getApi(sUser, User.class); }

    /**
     * Returns null on any exception. GetRetrofit then builds Retrofit with its default client,
     * which has no custom timeouts or logging.
     */
    private static OkHttpClient.Builder getOkHttpClientBuilder () {
        // Https requests are accepted only with a certificate chain that the platform's trust
        // store validates and a certificate that matches the host (OkHttp's own hostname check).

        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted certificate
            // authorities.
            trustManagerFactory.init((KeyStore) null);
            // If the first trust manager is not an X509TrustManager, the cast throws
            // ClassCastException. The general catch below turns that into a null return.
            final X509TrustManager x509TrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            final TrustManager[] trustManagers = new TrustManager[] {x509TrustManager};

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());

            // Create an ssl socket factory with the platform's trust manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Handing OkHttp the trust manager together with the socket factory lets it run its
            // certificate checks with that same trust manager.
            builder.sslSocketFactory(sslSocketFactory, x509TrustManager);

            return builder;
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "NoSuchAlgorithmException: " + e.getMessage());
            e.printStackTrace();
        } catch (KeyManagementException e) {
            Log.d(TAG, "KeyManagementException: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds only while nothing is cached and the base URL is valid. Otherwise it returns the
     * cached instance, or null when the URL is invalid and nothing was built.
     */
    public static Retrofit GetRetrofit() {
        if ((sRetrofit == null) && StringUtil.isValid(sBaseUrl)) {
            // The scalars converter goes first because Retrofit uses the first converter that
            // accepts a type, and Gson accepts every type. With this order, String and primitive
            // bodies are handled as plain text, and model classes fall through to Gson JSON.
            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl(sBaseUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create());
            OkHttpClient.Builder okHttpClientBuilder = getOkHttpClientBuilder();

            if (okHttpClientBuilder != null) {
                // Each limit applies per attempt: a connection that takes longer than 30 seconds,
                // or a gap of more than 30 seconds between reads, fails the call.
                okHttpClientBuilder.readTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS);


                // Request line and response status only; headers and bodies carry tokens and passwords
                HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
                okHttpClientBuilder.addInterceptor(loggingInterceptor);

                OkHttpClient okHttpClient = okHttpClientBuilder.build();
                builder.client(okHttpClient);
            }
            // Built even when the client builder is null; Retrofit then creates its own default
            // OkHttpClient.
            sRetrofit = builder.build();
        }


        // Only an invalid base URL leads here with nothing built, so the URL is logged to show
        // why.
        if (sRetrofit == null) {
            String msg = String.format(Locale.US, "baseUrl = %s", sBaseUrl);
            Log.i(TAG, msg);
        }

        return sRetrofit;
    }

    /**
     * Returns t unchanged when it is already set; otherwise it creates a proxy for clazz. A valid
     * base URL is a precondition, because GetRetrofit yields null without one.
     */
    private static <T> T getApi(T t, Class<T> clazz){
        if (t == null){
            Retrofit retrofit = RestfulClient.GetRetrofit();
            t = retrofit.create(clazz);
        }
        return t;
    }

    /**
     * Both calls send userAccount as a query parameter and need no Authorization token.
     */
    public interface Account {
        @GET("api/{culture}/Account/resend_confirm_mail")
        @Headers( "Content-Type : application/json; charset=UTF-8;" )
        Call<ResendConfirmEmailResult> ResendConfirmEmail(@Path("culture") String culture,
                                                          @Query("userAccount") String userAccount);


        @GET("api/{culture}/Account/forget_password")
        @Headers( "Content-Type : application/json; charset=UTF-8;" )
        Call<ForgetPasswordResult> ForgetPassword(@Path("culture") String culture,
                                                  @Query("userAccount") String userAccount);
    }


    /**
     * The token argument becomes the Authorization header exactly as passed, with no prefix added,
     * so callers must supply the complete header value. User posts a UserModel with no token,
     * while GetUserData and SetUserData address one user by id.
     */
    public interface User {
        @Headers( "Content-Type : application/json; charset=UTF-8;" )
        @POST("api/{culture}/User")
        Call<UserResult> User(@Path("culture") String culture, @Body UserModel body);

        @GET("api/{culture}/User/{id}")
        @Headers( "Content-Type : application/json; charset=UTF-8;" )
        Call<UserDataResult> GetUserData(@Path("culture") String culture,
                                         @Path("id") String id,
                                         @Header("Authorization") String token);


        @Headers( "Content-Type : application/json; charset=UTF-8;" )
        @PUT("api/{culture}/User/{id}")
        Call<SetUserDataResult> SetUserData(@Path("culture") String culture,
                                            @Path("id") String id,
                                            @Header("Authorization") String token,
                                            @Body SetUserDataModel body);


    }

    /**
     * Posts a JwtModel to obtain a JwtResult. It takes no Authorization header, unlike the
     * product, share, project and image calls.
     */
    public interface Jwt {
        @Headers( "Content-Type : application/json; charset=UTF-8;" )
        @POST("api/{culture}/Jwt")
        Call<JwtResult> Jwt(@Path("culture") String culture, @Body JwtModel body);
    }

    /**
     * Reads the product list for the culture, sending the caller's token.
     */
    public interface Product {
        @GET("api/{culture}/Product")
        @Headers( "Content-Type : application/json; charset=UTF-8;" )
        Call<ProductResult> Product(@Path("culture") String culture, @Header("Authorization") String token);
    }




    /**
     * Posts a ShareModel with the caller's token and returns a ShareResult.
     */
    public interface Share {
        @Headers( "Content-Type : application/json; charset=UTF-8;" )
        @POST("api/{culture}/Share")
        Call<ShareResult> GetShare(@Path("culture") String culture,
                                   @Header("Authorization") String token,
                                   @Body ShareModel body);
    }

    public interface Project {

        /**
         * Adds a pano under the project given by projectId.
         */
        @Headers( "Content-Type : application/json; charset=UTF-8;" )
        @POST("api/{culture}/Project/{project_id}/pano")
        Call<AddPanoResult> Pano(
                @Path("culture") String culture,
                @Path("project_id") String projectId,
                @Header("Authorization") String token,
                @Body PanoModel body);




        /**
         * Addresses an existing pano by both project and pano ids. It returns the same
         * AddPanoResult type as the add call.
         */
        @Headers( "Content-Type : application/json; charset=UTF-8;" )
        @PUT("api/{culture}/Project/{project_id}/pano/{pano_id}")
        Call<AddPanoResult> UpdatePano(
                @Path("culture") String culture,
                @Path("project_id") String projectId,
                @Path("pano_id") String panoId,
                @Header("Authorization") String token,
                @Body UpdatePanoModel body);





        /**
         * Creates a project from a NewProjectModel body.
         */
        @Headers( "Content-Type : application/json; charset=UTF-8;" )
        @POST("api/{culture}/Project")
        Call<NewProjectResult> NewProject(
                @Path("culture") String culture,
                @Header("Authorization") String token,
                @Body NewProjectModel body);

        /**
         * Lists projects with search, paging and sort passed as strings in the query. Retrofit
         * leaves out any query parameter whose value is null, so callers can omit filters by
         * passing null.
         */
        @GET("api/{culture}/Project")
        @Headers( "Content-Type : application/json; charset=UTF-8;" )
        Call<ProjectResult> Project(
                @Path("culture") String culture,
                @Header("Authorization") String token,
                @Query("query") String query,
                @Query("startPage") String startPage,
                @Query("pageSize") String pageSize,
                @Query("orderBy") String orderBy,
                @Query("ascending") String ascending
                );





        /**
         * Fetches a single project by id.
         */
        @GET("api/{culture}/Project/{project_id}")
        @Headers( "Content-Type : application/json; charset=UTF-8;" )
        Call<GetProjectResult> GetProject(@Path("culture") String culture,
                                      @Path("project_id") String projectId,
                                      @Header("Authorization") String token);



        /**
         * Replaces a project's fields with an UpdateProjectModel body.
         */
        @Headers( "Content-Type : application/json; charset=UTF-8;" )
        @PUT("api/{culture}/Project/{project_id}")
        Call<UpdateResult> UpdateProject(
                @Path("culture") String culture,
                @Path("project_id") String projectId,
                @Header("Authorization") String token,
                @Body UpdateProjectModel body);






        /**
         * Deletes a project by id and returns a DeleteResult.
         */
        @DELETE("api/{culture}/Project/{project_id}")
        @Headers( "Content-Type : application/json; charset=UTF-8;" )
        Call<DeleteResult> DeleteProject(@Path("culture") String culture,
                                         @Path("project_id") String projectId,
                                         @Header("Authorization") String token);

    }


    /**
     * Multipart upload with two parts. The file part carries its own name and headers inside
     * MultipartBody.Part. The second part is sent under the form name uploadedFile.
     */
    public interface Image {
        @Headers( "Content-Type : application/json; charset=UTF-8;" )
        @Multipart
        @POST("api/{culture}/Image")
        Call<AddImageResult> image(@Path("culture") String culture,
                                   @Header("Authorization") String token,
                                   @Part MultipartBody.Part file,
                                   @Part("uploadedFile") RequestBody uploadedFile
                                   );
    }

}
