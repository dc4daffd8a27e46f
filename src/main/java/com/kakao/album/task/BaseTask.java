/*
 * Runs a TaskCallback's work on an AsyncTask worker thread and reports the outcome on the UI
 * thread through a ProgressListener. onPreExecute may show progress, with a cancel hook when the
 * callback allows it. doInBackground calls execute and turns any exception into a user-facing
 * message. onPostExecute hides progress and then calls either onSuccess or showError. The failed,
 * authFailed and errorMessage fields carry the outcome from the background step to the post step,
 * and FullTask, ErrorOnlyTask and SilentTask preset which of progress and errors are shown.
 */
package com.kakao.album.task;

import android.os.AsyncTask;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.api.ApiException;
import com.kakao.album.api.ErrorMessages;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.auth.AuthorizationException;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import org.springframework.http.HttpStatus;

public class BaseTask<T> extends AsyncTask<Object, Void, T> {

    private final ProgressListener listener;
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask runs the two steps in that
     * order for a single execution.
     */
    private boolean failed;
    private boolean authFailed;
    private final TaskCallback<T> task;
    /**
     * Stays empty on success; runTask replaces it only when execute throws.
     */
    private String errorMessage = "";

    public interface TaskCallback<T> {
        public T execute() throws Exception;

        public void onSuccess(T object);

        public boolean showProgress();

        public boolean shouldShowError();

        public boolean isCancelable();
    }

    public BaseTask(ProgressListener listener, TaskCallback<T> task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if (task.showProgress()) {
            // A cancel hook is passed only for cancelable callbacks; cancel(true) may interrupt
            // the worker thread, and the log records whether the cancel took effect.
            listener.showProgress(task.isCancelable() ? new CancelCallback() {
                @Override
                public final void cancel() {
                    boolean canceled = BaseTask.this.cancel(true);
                    Log2.info(log, "cancel : " + canceled);
                }
            } : null);
        }
    }

    @Override
    protected final T doInBackground(Object... voids) {
        return runTask();
    }

    /**
     * Returns null whenever execute throws, so failure is signaled through failed, not through the
     * result.
     */
    private T runTask() {
        T result = null;
        try {
            result = task.execute();
        } catch (Exception e) {
            Log2.error(log, e.getMessage(), e);
            failed = true;
            // Passed on to showError so the listener can tell authorization failures from other
            // errors.
            if (e instanceof AuthorizationException) {
                authFailed = true;
            }
            // Release builds map ApiExceptions to localized messages and show a generic string for
            // anything else.
            if (!AppConfig.debugBuild) {
                if (e instanceof ApiException) {
                    this.errorMessage = ErrorMessages.toErrorMessage(e);
                    // 기타 에러 code 표시
                    ApiException exception = (ApiException) e;
                    // The numeric code is appended only for statuses other than 400, 401, 403,
                    // 404, 500 and 503: a 409 gives "<message> code(409)", while a 404 or a null
                    // status adds nothing.
                    if (exception.getStatus() != null &&
                            exception.getStatus() != HttpStatus.BAD_REQUEST && exception.getStatus() != HttpStatus.UNAUTHORIZED &&
                                    exception.getStatus() != HttpStatus.FORBIDDEN && exception.getStatus() != HttpStatus.NOT_FOUND &&
                                    exception.getStatus() != HttpStatus.INTERNAL_SERVER_ERROR && exception.getStatus() != HttpStatus.SERVICE_UNAVAILABLE) {
                        this.errorMessage = this.errorMessage + " code(" + exception.getStatus().value() + ")";
                    }
                } else {
                    this.errorMessage = GlobalApplication.getInstance().getString(R.string.error_unknown);
                }
            } else {
                // debug mode : show stack trace
                String msg;
                // Debug builds show the full stack trace when there is no message, the message
                // plus stack frames for ApiExceptions, and the message alone otherwise.
                if (e.getMessage() == null) {
                    StringWriter writer = new StringWriter();
                    e.printStackTrace(new PrintWriter(writer));
                    msg = "unknown error(stack) => " + writer.toString();
                } else {
                    if (e instanceof ApiException) {
                        ApiException exception = (ApiException) e;
                        msg = exception.getMessage() + "stack : " + Arrays.toString(exception.getStackTrace());
                    } else {
                        msg = e.getMessage();
                    }
                }
                String err = msg;
                this.errorMessage = "DEBUG mode : " + err;
            }
        }
        return result;
    }

    @Override
    protected final void onPostExecute(T object) {
        // Mirrors the condition in onPreExecute, so progress is hidden only if it was shown.
        if (task.showProgress()) {
            listener.hideProgress();
        }

        if (!failed) {
            // The result may be null here if execute itself returned null without throwing.
            task.onSuccess(object);
        } else {
            if (task.shouldShowError()) {
                listener.showError(this.errorMessage, authFailed);
            }
        }
        failed = false;
    }

    /**
     * Always shows progress; errors and cancellation default to on, and subclasses may override
     * those two.
     */
    public abstract static class FullTask<T> implements TaskCallback<T> {

        @Override
        public final boolean showProgress() {
            return true;
        }

        @Override
        public boolean shouldShowError() {
            return true;
        }

        @Override
        public boolean isCancelable() {
            // progress dialog를 취소할 수 있으면 true, 그 외에는 false
            return true;
        }
    }

    /**
     * Because the cancel hook is built only when progress is shown, isCancelable has no effect for
     * this variant.
     */
    public abstract static class ErrorOnlyTask<T> implements TaskCallback<T> {
        @Override
        public final boolean showProgress() {
            // error만 표시하는 테스크이므로, 진행중이라는 표시를 보이지 않는다.
            return false;
        }

        @Override
        public boolean shouldShowError() {
            return true;
        }

        @Override
        public final boolean isCancelable() {
            return true;
        }
    }

    /**
     * Shows neither progress nor errors, so failures only reach the log.
     */
    public abstract static class SilentTask<T> implements TaskCallback<T> {
        @Override
        public final boolean showProgress() {
            return false;
        }

        @Override
        public final boolean shouldShowError() {
            return false;
        }

        @Override
        public final boolean isCancelable() {
            return true;
        }
    }

    protected static final Logger log = Logger.getLogger("BaseTaskExecutor");
}
