package com.kakao.auth.code;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kakao.album.R;
import com.kakao.exception.AuthException;
import com.kakao.exception.WebViewError;
import com.kakao.http.ApiRequests;
import com.kakao.util.Constants;
import com.kakao.util.Logger;

/**
 * 카카오계정 사용자 인증 과정을 웹페이지를 이용한 다이얼로그 형태로 수행하는 클래스이다.
 */
final class WebAuthDialog extends Dialog {

    private final String url;
    private final WebAuthListener listener;

    private ProgressDialog progressDialog;
    private ImageView closeButton;
    private FrameLayout container;
    private WebView webView;

    // 창에서 분리되었는지 기록한다. 분리된 뒤에는 다이얼로그를 다시 닫거나 로딩 화면을 띄우지 않는다.
    private boolean dismissing = false;
    // 이 객체가 결과를 반환했음을 기록. 이 필드가 true이면 결과값을 다시 반환하지 않는다.
    private boolean cancelled = false;

    /**
     * {@link WebAuthListener}을 가진 {@link WebAuthDialog} 생성자
     *
     * @param context 이 Activity에서 이 다이얼로그를 띄움
     * @param url     사용자 인증 URL
     * @param listener 사용자 인증 결과를 받는 리스너
     */
    public WebAuthDialog(final Context context, final String url, final WebAuthListener listener) {
        // Translucent theme with no title bar, so only the container built in onCreate is drawn.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.url = url;
        this.listener = listener;
    }

    /**
     * 로딩을 멈추고, 아직 창에 붙어 있는 경우에만 다이얼로그를 닫는다.
     */
    @Override
    public final void dismiss() {
        // 일단 UI는 정리하는 것이 먼저
        if (webView != null)
            webView.stopLoading();

        // After detachment the window is gone, so super.dismiss and the progress dialog are
        // skipped. stopLoading above still runs.
        if (!dismissing) {
            // progressDialog is created in onCreate, so this path assumes onCreate has run.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            super.dismiss();
        }
    }

    /**
     * 창에서 분리되었음을 기록한다.
     */
    @Override
    public final void onDetachedFromWindow() {
        dismissing = true;
        super.onDetachedFromWindow();
    }

    /**
     * 새로 Attach 했을 때 이 플래그는 다시 초기화 해야 함.
     */
    @Override
    public final void onAttachedToWindow() {
        dismissing = false;
        super.onAttachedToWindow();
    }

    /**
     * 사용자가 다이얼로그를 취소하거나 닫기 버튼을 누르는 경우 현재 인증 과정이 취소되었으므로
     * {@link AuthException.ErrorType#CANCELED_OPERATION}에러를 반환한다.
     *
     * @param bundle Dialog가 생성되고 Activity에 등록된 후 시스템으로 부터 전달되는 데이터
     */
    @Override
    protected final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        // Back press or an outside touch reports a cancellation. onError passes on only the first
        // result, so later paths stay silent.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                onError(new AuthException(AuthException.ErrorType.CANCELED_OPERATION, ""));
            }
        });

        // loading message
        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(getContext().getString(R.string.core_com_kakao_sdk_loading));
        // Cancelling the loading indicator also closes this dialog, which ends the whole
        // authorization.
        progressDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                onError(new AuthException(AuthException.ErrorType.CANCELED_OPERATION, ""));
                dismiss();
            }
        });

        // 제목 표시줄 제거
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // layout 객체 생성
        container = new FrameLayout(getContext());
        closeButton = new ImageView(getContext());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // Reported before dismiss, so results from later page callbacks are blocked by the
                // cancelled flag.
                onError(new AuthException(AuthException.ErrorType.CANCELED_OPERATION, ""));
                dismiss();
            }
        });

        // 기본버튼 이미지 설정.
        Drawable crossDrawable = getContext().getResources().getDrawable(R.drawable.kakao_close_button);
        closeButton.setImageDrawable(crossDrawable);
        // The close button stays hidden until a page finishes loading.
        closeButton.setVisibility(View.INVISIBLE);

        // 닫기 버튼 크기의 절반만큼 웹뷰 둘레에 여백을 둔다.
        int padding = closeButton.getDrawable().getIntrinsicWidth() / 2;
        LinearLayout dialogContent = new LinearLayout(getContext());
        webView = new WebView(getContext());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        WebAuthClient client = new WebAuthClient();
        webView.setWebViewClient(client);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Loading starts before the view is attached. The web view stays invisible until
        // onPageFinished.
        webView.loadUrl(this.url, ApiRequests.headers);

        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setVisibility(View.INVISIBLE);
        // The web view does not offer to store passwords typed into the login page.
        webView.getSettings().setSavePassword(false);
        // With a 48-pixel-wide close image the padding is 24 pixels on each side, so the button
        // overlaps the web view's corner.
        dialogContent.setPadding(padding, padding, padding, padding);
        dialogContent.addView(webView);

        container.addView(dialogContent);
        container.addView(closeButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    final void onError(Throwable error) {
        // 여기서 최종적으로 사용자 인증 결과를 반환하므로 한번만 호출된다.
        if (listener != null && !cancelled) {
            // 사용자 인증 결과 1회 반환
            cancelled = true;
            // Errors such as WebViewError are wrapped, so the listener always receives an
            // AuthException.
            AuthException ae = (error instanceof AuthException) ? (AuthException) error : new AuthException(error);
            listener.onResult(null, ae);
        }
    }

    private final class WebAuthClient extends WebViewClient {
        /**
         * 사용자가 link를 선택하거나 자동으로 리디렉션 되는 URL을 처리한다.
         *
         * @param webView 리디렉션되는 페이지를 로드하는 WebView 객체
         * @param url     요청된 새 페이지 URL
         * @return 항상 true
         */
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // 인증 코드가 담길 수 있는 query는 로그에 남기지 않는다.
            int queryStart = url.indexOf('?');
            Logger.getInstance().log("KakaoSDK.WebDialog", "Redirect URL: " + (queryStart < 0 ? url : url.substring(0, queryStart)));

            // 카카오 인증 주소는 계속 로드하고, 그 밖의 주소는 결과로 반환한 뒤 닫는다.
            if (url.contains(Constants.REDIRECT_URI) || url.contains(Constants.TALK_OAUTH_REDIRECT_URL)) {
                // Loaded here with the SDK headers, since returning true stops the web view from
                // loading the URL by itself.
                WebAuthDialog.this.webView.loadUrl(url, ApiRequests.headers);
            } else {
                if (listener != null && !cancelled) {
                    // 사용자 인증 결과 1회 반환
                    cancelled = true;
                    // Any other URL is the redirect result. It is passed whole, query included, so
                    // the caller can read the code from it.
                    listener.onResult(url, null);
                }
                dismiss();
            }
            return true;
        }

        /**
         * 웹페이지를 로드하다가 오류를 입은 경우
         *
         * @param webView     webview
         * @param errorCode   오류코드
         * @param description 오류 설명
         * @param failingUrl  실패하는 URL
         */
        @Override
        public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            // Any load error ends authorization. Only the first reported result reaches the
            // listener.
            onError(new WebViewError(errorCode, description, failingUrl));
            dismiss();
        }

        /**
         * SSL 에러 처리
         *
         * @param view    WebView
         * @param handler SSLErrorHandler
         * @param error   SslError
         */
        @Override
        public final void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            super.onReceivedSslError(view, handler, error);
            onError(new WebViewError(ERROR_FAILED_SSL_HANDSHAKE, null, null));
            // Cancelling the handler stops the load, so the page is never shown over the failed
            // connection.
            handler.cancel();
            dismiss();
        }

        /**
         * 페이지 로딩이 시작
         *
         * @param view    웹뷰
         * @param url     로딩이 시작하는 URL
         * @param favicon 로딩이 시작하는 웹페이지의 favicon
         */
        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            Logger.getInstance().log("KakaoSDK.WebDialog", "Webview loading URL: " + url);
            super.onPageStarted(view, url, favicon);

            // The progress dialog is not shown once this dialog has left its window.
            if (!dismissing) {
                progressDialog.show();
            }
        }

        /**
         * 페이지가 모두 로딩됨.
         *
         * @param view webview
         * @param url  페이지 로딩이 끝난 URL
         */
        @Override
        public final void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            if (!dismissing) {
                progressDialog.dismiss();
            }

            // Runs on every finished page, not only the first.
            container.setBackgroundColor(Color.TRANSPARENT);
            webView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }
    }
}
