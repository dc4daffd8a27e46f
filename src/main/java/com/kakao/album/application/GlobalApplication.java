/*
 * Builds the process-wide services when the app process starts and hands them out through a static
 * instance. onCreate sets them up in order: the local user store, a five-thread executor, the
 * database service, the upload watcher, and a RestTemplate. That RestTemplate gets JSON, string
 * and upload-form converters, a Host-header interceptor, and an HTTP client whose https scheme
 * goes through HttpsSocketFactory. onCreate then registers receivers and schedules three repeating
 * background services. Most getters throw IllegalStateException while their field is unset,
 * whereas the OAuth client and the API proxy are built lazily from the shared RestTemplate and the
 * local user's tokens.
 */
package com.kakao.album.application;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.thirdparty.sdk.ActivityInitializer;
import com.kakao.album.api.AlbumApi;
import com.kakao.album.api.AlbumRestfulApiService;
import com.kakao.album.api.AlbumResponseErrorHandler;
import com.kakao.album.api.ApiProxyFactory;
import com.kakao.album.api.CustomRequestFactory;
import com.kakao.album.api.upload.ProgressiveFormConverter;
import com.kakao.album.AppConfig;
import com.kakao.album.auth.AuthorizationException;
import com.kakao.album.auth.OAuthClient;
import com.kakao.album.database.AlbumDatabaseService;
import com.kakao.album.image.ImageCacheManager;
import com.kakao.album.model2.BaseModel;
import com.kakao.album.prefs.DataLocalUser;
import com.kakao.album.upload.UploadWatcher;
import com.kakao.album.util.CrashHandler;
import com.kakao.album.util.JsonUtils;
import com.kakao.album.receiver.NetworkConnectivityReceiver;
import com.kakao.album.receiver.NewPictureReceiver;
import com.kakao.album.receiver.ScreenReceiver;
import com.kakao.album.service.DataSynchronizerService;
import com.kakao.album.service.ImageUploadService;
import com.kakao.album.service.MetaUploadService;
import com.kakao.common.log.Logger;
import com.kakao.common.log.Log2;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * singleton application that has resources related application level.
 */
public class GlobalApplication extends Application {

	private static final Logger logger = Logger.getLogger("GlobalApplication");

	/**
	 * singleton instance.
	 */
	private static GlobalApplication instance = null;

	/**
	 * low memory listener.
	 */
	private ArrayList<WeakReference<LowMemoryListener>> lowMemoryListeners;

	/**
	 * @return a singleton instance of this {@link GlobalApplication}
	 */
	public static GlobalApplication getInstance() {
		// Null until onCreate assigns it, so anything calling this before the application object
		// is created gets null.
		return instance;
	}

	/**
	 * album oauth service.
	 */
	private OAuthClient albumOAuthService;
	/**
	 * remote api service.
	 */
	private AlbumApi apiService;
	/**
	 * the stored access token apiService was built on.
	 */
	private String apiServiceToken;

	private RestTemplate restTemplate;

	private DataLocalUser localUser;

	private AlbumDatabaseService dataSource;

	private ExecutorService executorService;

	/**
	 * Filled on the first successful getVersionName call and reused afterwards.
	 */
	private String versionName = null;

	private Integer cachedVersionCode = null;

	private ImageCacheManager cacheService;

	private UploadWatcher uploadWatcher;

	/**
	 * Set at the end of warmUpObjectMapper so that later calls return at once.
	 */
	private boolean	warmedUp = false;

	/**
	 * Only its package matters; warmUpObjectMapper scans that package and every subpackage below
	 * it.
	 */
	private Class<?> scanRootClass = BaseModel.class;

    public static boolean verbose = true;

    public static boolean debugMode = false;

	/**
	 * Names threads "GlobalApplication thread #1", "#2" and so on. The counter is static and
	 * starts at 1, so numbering keeps counting across every pool built with this factory.
	 */
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger counter = new AtomicInteger(1);

		@Override
		public final Thread newThread(Runnable runnable) {
			return new Thread(runnable, GlobalApplication.class.getSimpleName() + " thread #" + counter.getAndIncrement());
		}
	};

	/**
	 * Only written through setForeground; nothing in this class reads it besides the getter.
	 */
	private boolean foreground = false;

	public final boolean	isForeground() {
		return foreground;
	}

	public final void		setForeground(boolean foreground) {
		this.foreground = foreground;
	}

	/**
	 * @return a executor service that exists globally.
	 */
	public final ExecutorService getExecutorService() {
		// The pool is created in onCreate, so this throws if called before the application has
		// been created.
		if (executorService == null) {
			throw new IllegalStateException("was not prepared executor service");
		}
		return executorService;
	}

	/**
	 * Called when the application is starting, before any activity, service, or receiver objects (excluding content providers) have been created.
	 * Implementations should be as quick as possible (for example using lazy initialization of state) since the time spent in this function 
	 * directly impacts the performance of starting the first activity, service, or receiver in a process.
	 * If you override this method, be sure to call super.onCreate().
	 */
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned straight after super.onCreate, so anything reached through getInstance during
        // the rest of setup already sees this object.
        instance = this;

        Log2.debug(logger, "++ start init app preference");

		// Cleared so that getAlbumOAuthService and getApiService rebuild these objects on their
		// first call.
		albumOAuthService = null;
		apiService = null;
        versionName = null;
        cachedVersionCode = null;

        Log2.debug(logger, "-- end init app preference");

		ActivityInitializer.init(this);

        // Must exist before the image cache is registered further down and before onLowMemory can
        // iterate it.
        lowMemoryListeners = new ArrayList<WeakReference<LowMemoryListener>>();

		final CrashHandler crashHandler = new CrashHandler(this);
		// Installed early, so exceptions thrown by the later setup steps on this thread reach the
		// crash handler.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);

		Log2.info("%s", crashHandler.getDeviceInfo());

		Log2.debug(logger, "init DataLocalUser");
		localUser = new DataLocalUser(this.getApplicationContext());

        Log2.debug(logger, "initialize executor service ");
        // At most five tasks run at once; further submissions wait in the pool's queue.
        executorService = Executors.newFixedThreadPool(5, threadFactory);


		Log2.debug(logger, "initialize databaseService ");
		dataSource = new AlbumDatabaseService(this.getApplicationContext());

		Log2.debug(logger, "init upload wathcher");
		uploadWatcher = new UploadWatcher();

		Log2.debug(logger, "+++ start init restTemplate");
		restTemplate = new RestTemplate();
		// RestTemplate uses the first converter in this list that can handle a type, so JSON is
		// tried before plain strings and the upload-form converter.
		List<HttpMessageConverter<?>> messgeConverters = new ArrayList<HttpMessageConverter<?>>(3);

		MappingJacksonHttpMessageConverter objectMapperConverter = new MappingJacksonHttpMessageConverter();
		objectMapperConverter.setObjectMapper(JsonUtils.getMapper());
		messgeConverters.add(objectMapperConverter);

		StringHttpMessageConverter stringMessageConverter = new StringHttpMessageConverter();
		messgeConverters.add(stringMessageConverter);
		// The upload-form converter reports to the upload watcher, which is why the watcher is
		// created before the RestTemplate.
		messgeConverters.add(new ProgressiveFormConverter(uploadWatcher));

		restTemplate.setMessageConverters(messgeConverters);

		restTemplate.setErrorHandler(new AlbumResponseErrorHandler());

		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>(1);
		// Every request sent through this RestTemplate passes through HostHeaderInterceptor before
		// it is executed.
		interceptors.add(new HostHeaderInterceptor(this));
		restTemplate.setInterceptors(interceptors);

		System.setProperty("keep.Alive", "false");

		CustomRequestFactory factory = new CustomRequestFactory();
		factory.setConnectTimeout(6000);
		factory.setReadTimeout(20 * 1000);
		// The client is taken from the factory so that its params and scheme registry can be
		// adjusted before the factory is attached to the RestTemplate.
		HttpClient httpClient = factory.getHttpClient();
		// Turns on automatic following of redirects for every request made by this client.
		HttpClientParams.setRedirecting(httpClient.getParams(), true);

		HttpsSocketFactory socketFactory = new HttpsSocketFactory(this);

		// Registering under "https" replaces the client's default scheme of that name, so https
		// requests go through the socket factory in HttpsSocketFactory.
		httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", socketFactory, 443));

		restTemplate.setRequestFactory(factory);
		Log2.debug(logger, "-- finish init restTemplate");

		cacheService = new ImageCacheManager(this);

		if (cacheService != null) {
			// Held weakly, so this list alone does not keep a listener alive; onLowMemory prunes
			// entries once they are cleared.
			lowMemoryListeners.add(new WeakReference<LowMemoryListener>(cacheService));
		}

		NetworkConnectivityReceiver.register(this);
		NewPictureReceiver.register(this);

        // Registered at runtime for screen on, screen off and user present, and kept for the life
        // of the process.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(new ScreenReceiver(getApplicationContext()), filter);

		Log2.debug(logger, "registerBackgroudJobToAlarm");

		// With flags 0, getService returns an existing matching PendingIntent if there is one.
		// That lets the cancel calls below match alarms set by an earlier run of the process.
		final PendingIntent imageUploadPendingIntent = PendingIntent.getService(this, 0, new Intent(this, ImageUploadService.class), 0);
		final PendingIntent metaUploadPendingIntent  = PendingIntent.getService(this, 0, new Intent(this, MetaUploadService.class), 0);
		final PendingIntent synchronizerIntent = PendingIntent.getService(this, 0, new Intent(this, DataSynchronizerService.class), 0);

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		long firstTime = SystemClock.elapsedRealtime();
		// Removes alarms scheduled for these intents earlier, so each service ends up with exactly
		// the one schedule set below.
		alarmManager.cancel(imageUploadPendingIntent);
		alarmManager.cancel(metaUploadPendingIntent);
		alarmManager.cancel(synchronizerIntent);

		// All three start at the current elapsed time, so each fires right away and then repeats:
		// 1,020,000 ms is 17 minutes for image upload, 3,180,000 ms is 53 minutes for meta upload,
		// and 86,400,000 ms is 24 hours for synchronizing. The WAKEUP type wakes the device for
		// each alarm.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 1020000L, imageUploadPendingIntent);
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 3180000L, metaUploadPendingIntent);
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 86400000L, synchronizerIntent);
	}

	/**
	 * @return true if this application is top task.
	 */
	public final boolean isTopTaskOwnApp() {
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		// Asks only for the single most recent task; an empty result makes this method return
		// false.
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
		return !(taskInfo.isEmpty()) && taskInfo.get(0).topActivity.getPackageName().equals(getPackageName());
	}

	public final boolean	isTopTaskOtherApp() {
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
		// Also returns false on an empty task list, so this method and isTopTaskOwnApp can both be
		// false at once.
		return !(taskInfo.isEmpty()) && !taskInfo.get(0).topActivity.getPackageName().equals(getPackageName());
	}

	/**
	 * warm up object mapper
	 */
	public final void warmUpObjectMapper() {
		// The flag is set after the scan even when an exception was caught, so a failed scan is
		// not retried.
		if (warmedUp) return;

        final long startMillis = System.currentTimeMillis();
        final Package rootPackage = scanRootClass.getPackage();
        try {
            String packageName = rootPackage.getName();
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            assert classLoader != null;
            // The package name becomes a resource path, for example com.kakao.album.model2 becomes
            // com/kakao/album/model2. Each location of that path found by the class loader is
            // treated as a directory to scan.
            Enumeration<URL> resources = classLoader.getResources(packageName.replace('.', '/'));
            List<File> directories = new ArrayList<File>();
            while (resources.hasMoreElements()) {
                URL resource = resources.nextElement();
                directories.add(new File(resource.getFile()));
            }

            ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
            for (File directory : directories) {
                classes.addAll(scanClasses(directory, packageName));
            }

            // Each class is built with its no-argument constructor, written to JSON and read back,
            // exercising the shared mapper in both directions. The first checked exception ends
            // the loop, so the remaining classes are skipped.
            for (Class<?> clazz : classes) {
                String json = JsonUtils.toJson(clazz.newInstance());
                JsonUtils.readValue(json, clazz);
            }

        } catch (ClassNotFoundException e) {
            Log2.error(logger, e);
        } catch (IOException e) {
            Log2.error(logger, e);
        } catch (InstantiationException e) {
            Log2.error(logger, e);
        } catch (IllegalAccessException e) {
            Log2.error(logger, e);
        }

        // Logs the time spent in milliseconds, including runs that ended in an exception.
        Log2.debug(logger, "warm up ObejctMapper, elapsed " + (System.currentTimeMillis() - startMillis));
		warmedUp = true;
	}

	@SuppressLint("Assert")
    private static List<Class<?>> scanClasses(File directory, String packageName) throws ClassNotFoundException {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        // A location that does not exist as a directory contributes no classes.
        if (!directory.exists()) {
            return classes;
        }
        File[] files = directory.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                assert !file.getName().contains(".");
                // Recurses with the directory name appended as a package segment; for example,
                // folder sub under package a.b is scanned as a.b.sub.
                classes.addAll(scanClasses(file, packageName + "." + file.getName()));
            } else if (file.getName().endsWith(".class")) {
                // strip the 6-character ".class" suffix to get the simple class name
                classes.add(Class.forName(packageName + '.' + file.getName().substring(0, file.getName().length() - 6)));
            }
        }
        // Contains classes from this directory and all its subdirectories, loaded and initialized
        // by Class.forName.
        return classes;
    }

	/**
	 * @return a cached image service
	 */
	public final ImageCacheManager getCacheService() {
		if (cacheService == null) {
			throw new IllegalStateException("was not prepared cache service");
		}
		return cacheService;
	}

	/**
	 * @return version name of this application.
	 */
	public final String getVersionName() {
		// When the package lookup fails, the value stays null, so the next call tries the lookup
		// again.
		if (versionName == null) {
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log2.error(e);
				versionName = null;
			}
		}
		// Logs the value on every call, including cached ones.
		Log2.debug(logger, "versionName=" + versionName);
		return versionName;
	}

	/**
	 * @return an object for oauth of kakao album api.
	 */
	public final OAuthClient getAlbumOAuthService() {
		if (albumOAuthService == null) {
			Log2.debug(logger, "-- init albumOAuthService");
			// Built once from the shared RestTemplate and the configured host, key and secret.
			// After that it is reused until onCreate clears it.
			albumOAuthService = new OAuthClient(getRestTemplate(), AppConfig.authHost, AppConfig.albumAppKey, AppConfig.albumAppSecret);
		}
		return albumOAuthService;
	}

	/**
	 * @return an object for kakao album api.
	 */
	public final AlbumApi getApiService() {
		// Rebuilt when the stored session is no longer the one it was built on: after sign-out, the
		// wipe on a 401, or another sign-in.
		if (apiService == null || !TextUtils.equals(apiServiceToken, getLocalUser().getAccessToken())) {
			// TextUtils.equals treats two nulls as equal. So a stored token of A followed by a new
			// sign-in with B causes a rebuild, while an unchanged token reuses the proxy.
			Log2.debug(logger, "-- start initApiService()");
			boolean userAuthInfoExist = getLocalUser().hasTokens();
			if (!userAuthInfoExist) {
				// With no stored tokens this throws instead of returning the older proxy, even
				// when one still exists.
				throw new AuthorizationException("none auth data");
			}
			AlbumRestfulApiService albumApiService = new AlbumRestfulApiService(getRestTemplate(), AppConfig.apiHost, getLocalUser().getSession());
			// Callers get a proxy that wraps the REST service together with the OAuth client, not
			// the service itself.
			apiService = new ApiProxyFactory(albumApiService, getAlbumOAuthService()).createProxy();
			// Records the token only after a successful build, so a failed build is attempted
			// again on the next call.
			apiServiceToken = getLocalUser().getAccessToken();
			Log2.debug(logger, "-- finish initApiService()");
		}
		return apiService;
	}

	/**
	 * @return an object for upload watch service.
	 */
	public final UploadWatcher getUploadWatcher() {
		if (uploadWatcher == null) {
			throw new IllegalStateException("was not prepared upload watcher");
		}
		return uploadWatcher;
	}

	/**
	 * @return a local user object.
	 */
	public final DataLocalUser getLocalUser() {
		// Like the getters below, this throws only before onCreate has assigned the field.
		if (localUser == null) {
			throw new IllegalStateException("was not prepared local user");
		}
		return localUser;
	}

	/**
	 * @return a resttemplate
	 */
	public final RestTemplate getRestTemplate() {
		if (restTemplate == null) {
			throw new IllegalStateException("was not prepared rest template");
		}
		return restTemplate;
	}

	/**
	 * @return a datasource object
	 */
	public final AlbumDatabaseService getDataSource() {
		if (dataSource == null) {
			throw new IllegalStateException("was not prepared datasource");
		}
		return dataSource;
	}

	/**
	 * low memory listener.
	 * @see com.kakao.album.application.GlobalApplication
	 */
	public interface LowMemoryListener {
		/**
		 * call when low memory.
		 */
		void onLowMemory();
	}

	/**
	 * Notifies the registered listeners and drops references that were already cleared.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// The index advances only after a live listener is called, because removing an entry
		// shifts the next one into the same index. For example, with [cleared, live], the first
		// entry is removed, the live one moves to index 0 and is called, and then the loop ends.
		for (int i = 0; i < lowMemoryListeners.size();) {
			WeakReference<LowMemoryListener> ref = lowMemoryListeners.get(i);
			LowMemoryListener listener = ref.get();
			if (listener == null) {
				lowMemoryListeners.remove(i);
				continue;
			}
			listener.onLowMemory();
			i++;
		}
	}

	/**
	 * Request interceptor installed on the shared RestTemplate; it leaves the body untouched and
	 * passes the request on.
	 */
	static final class HostHeaderInterceptor implements ClientHttpRequestInterceptor {

		final GlobalApplication application;

		HostHeaderInterceptor(GlobalApplication application) {
			this.application = application;
		}

		@Override
		public final ClientHttpResponse intercept(HttpRequest request, byte[] body,
				ClientHttpRequestExecution execution) throws IOException {
			// Uses only the URI's host, without any port. add appends a value to any Host header
			// already present.
			request.getHeaders().add("Host", request.getURI().getHost());
			return execution.execute(request, body);
		}
	}

	/**
	 * Delegates every call to the default SSL socket factory from HttpClient, except the layered
	 * createSocket, which first changes the underlying socket's address.
	 */
	static final class HttpsSocketFactory implements LayeredSocketFactory {


		final GlobalApplication application;

		SSLSocketFactory sslSocketFactory;

		HttpsSocketFactory(GlobalApplication application) {
			this.application = application;
			// One factory instance is taken at construction and shared by every socket this object
			// creates.
			this.sslSocketFactory = SSLSocketFactory.getSocketFactory();
		}

		@Override
		public final Socket createSocket() throws IOException {
			return sslSocketFactory.createSocket();
		}

		@Override
		public final Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress,
				int localPort, HttpParams params) throws IOException {
			return sslSocketFactory.connectSocket(socket, host, port, localAddress, localPort, params);
		}

		@Override
		public final boolean isSecure(Socket socket) throws IllegalArgumentException {
			return sslSocketFactory.isSecure(socket);
		}

		@Override
		public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			// writes the requested host name into the socket's address before layering SSL on it
			try {
				// Reaches the platform InetAddress's private field hostName by reflection. Any
				// failure ends up in the catch below, such as the field being absent or the socket
				// reporting no address.
				Field field = InetAddress.class.getDeclaredField("hostName");
				field.setAccessible(true);
				field.set(socket.getInetAddress(), host);
			} catch (Exception e) {
				// best effort: on failure the socket is layered unchanged
			}
			// The host and port given by the caller are still passed on to the SSL layer whether
			// or not the field was written.
			return sslSocketFactory.createSocket(socket, host, port, autoClose);
		}
	}
}
