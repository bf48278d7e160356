/*
 * A search box that reports keywords through OnSearchListener in two ways: at once when Enter is
 * pressed (byKeyboard true), and 600 ms after typing pauses (byKeyboard false). Text changes reach
 * the debounced path through TextChangeObservable. Its TextChangeDisposable is the TextWatcher
 * that passes each afterTextChanged event to the Rx observer. The skipNextSearch flag is shared
 * between setTextQuietly and that debounced observer, so a quiet set updates only the clear icon
 * and skips one search. A plain TextWatcher also toggles the clear icon immediately, so the icon
 * does not wait for the debounce.
 */
package cn.sylatec.medicinehelper.common.widgets;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.AppResources.IdRes;
import cn.sylatec.medicinehelper.common.AppResources.LayoutRes;

import com.jakewharton.rxbinding2.InitialValueObservable;
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent;

import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class DrugsSearchView extends LinearLayout {
    private Context context;
    private EditText editText;
    private ImageView clearView;
    private FrameLayout searchButtonView;

    private OnSearchListener searchListener;
    private OnClearListener clearListener;

    /**
     * Set by setTextQuietly and cleared by the next debounced text event, which then skips its
     * search callback. Debounce collapses a burst of edits within 600 ms into one event, so such a
     * burst causes only one skip.
     */
    private boolean skipNextSearch = false;
    /**
     * Keyword the Enter handler puts into an empty field; while this stays empty, the hint text is
     * used instead.
     */
    private String defaultKeyWord = "";

    public DrugsSearchView(Context context) {
        this(context, null);
    }

    public DrugsSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrugsSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Inflates the layout into this view, so the three findViewById lookups below depend on
        // that layout defining those ids.
        inflate(context, LayoutRes.widget_drugs_search_view, this);

        editText = (EditText) findViewById(IdRes.et_input);
        clearView = (ImageView) findViewById(IdRes.iv_clear);
        searchButtonView = (FrameLayout) findViewById(IdRes.fl_click_search);

        // Listeners are attached here, so the debounced stream subscribes during construction,
        // before any caller can set a search listener.
        initListeners();
    }

    public interface OnClearListener {
        void onClear();
    }

    public interface OnSearchListener {
        void onSearch(String keyword, boolean byKeyboard);
    }

    private void initListeners() {
        clearView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear listener runs before the text is cleared, so it can still read the old
                // text through getText(). Clearing then fires both watchers: the icon hides, and
                // after the debounce a search runs with an empty keyword unless skipNextSearch is
                // set.
                if (clearListener != null) {
                    clearListener.onClear();
                }
                editText.getEditableText().clear();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Updates the icon at once on every change; the debounced observer repeats the
                // same check later.
                int visibility = TextUtils.isEmpty(s) ? GONE : VISIBLE;
                clearView.setVisibility(visibility);
            }
        });

        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of Enter is handled, so one key press does not search twice
                // for its down and up events. Returning true consumes the down event so the
                // EditText does not act on it.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    hideKeyboard();
                    if (searchListener != null) {
                        // An empty field is first filled with the default keyword, or with the
                        // hint when that keyword is empty. For example, with no default keyword
                        // and hint "X", the field becomes "X" and onSearch receives "X".
                        // setTextQuietly stops the debounced path from searching the same text
                        // again 600 ms later.
                        if (TextUtils.isEmpty(editText.getText())) {
                            String defaultInput = TextUtils.isEmpty(getDefaultKeyWord()) ? editText.getHint()
                                    .toString() : getDefaultKeyWord();
                            setTextQuietly(defaultInput);
                        }
                        searchListener.onSearch(editText.getText().toString(), true);
                    }
                    return true;
                }
                return false;
            }
        });

        observeSearchInput();
    }

    /**
     * Each call subscribes another stream with its own TextWatcher, so after a second call every
     * debounced change is reported once per subscription.
     */
    public void observeSearchInput() {
        // debounce emits an event only after 600 ms without a newer one, and it emits on RxJava's
        // computation scheduler, so observeOn moves delivery back to the main thread before views
        // are touched. The InitialValueObservable also emits the current text on subscription, and
        // that value goes through the same debounce.
        TextViewObservables.create(editText)
                .debounce(600, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TextViewAfterTextChangeEvent>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {}

                    @Override
                    public void onNext(TextViewAfterTextChangeEvent textViewTextChangeEvent) {
                        int visibility = TextUtils.isEmpty(textViewTextChangeEvent.editable()) ? GONE : VISIBLE;
                        clearView.setVisibility(visibility);
                        // A pending quiet set swallows this one search and resets the flag;
                        // otherwise the full current text is reported with byKeyboard false.
                        if (skipNextSearch) {
                            skipNextSearch = false;
                        } else if (searchListener != null) {
                            searchListener.onSearch(editText.getText().toString(), false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {}

                    @Override
                    public void onComplete() {}
                });
    }

    protected void hideKeyboard() {
        // Hides the keyboard through the EditText's window token; a null service from
        // getSystemService is skipped.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public void setSearchViewBackgroundDrawable(int id) {
        // Both background setters target the view with id drugSearchVIew from the inflated layout,
        // and take a resource id that ContextCompat resolves against the stored context.
        findViewById(IdRes.drugSearchVIew).setBackground(ContextCompat.getDrawable(context, id));
    }

    public void setSearchViewBackgroundColor(int id) {
        findViewById(IdRes.drugSearchVIew).setBackgroundColor(ContextCompat.getColor(context, id));
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public String getHint() {
        return editText.getHint().toString();
    }

    public void clearText() {
        editText.getText().clear();
    }

    public void setText(String text) {
        editText.setText(text);
        // Moves the cursor to the end of the new text; text must be non-null because its length is
        // read.
        editText.setSelection(text.length());
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setTextQuietly(String text) {
        skipNextSearch = true;
        // Only the debounced search is suppressed; the immediate clear-icon watcher still runs.
        setText(text);
    }

    public void setEditTextEnable(boolean enable) {
        // All four flags change together, so a disabled field can be focused neither by key nor by
        // touch, and it takes no clicks.
        editText.setEnabled(enable);
        editText.setFocusable(enable);
        editText.setFocusableInTouchMode(enable);
        editText.setClickable(enable);
    }

    public EditText getEditTextView() {
        // Looks the field up again if it is null; the constructor normally sets it.
        if (editText == null) {
            editText = (EditText) findViewById(IdRes.et_input);
        }
        return editText;
    }

    public void setOnClickSearchListener(OnClickListener listener) {
        // Clicks on the search button go only to this listener; they do not call OnSearchListener.
        searchButtonView.setOnClickListener(listener);
    }

    public void setDefaultKeyWord(String defaultKeyWord) {
        this.defaultKeyWord = defaultKeyWord;
    }

    public String getDefaultKeyWord() {
        return defaultKeyWord;
    }

    public void setSearchListener(OnSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public void setOnClearListener(OnClearListener clearListener) {
        this.clearListener = clearListener;
    }

    /**
     * Text change listener adapter.
     */
    static final class TextChangeObservable extends InitialValueObservable<TextViewAfterTextChangeEvent> {
        /**
         * TextView whose changes are observed; each subscription attaches its own watcher to it.
         */
        TextView view;

        TextChangeObservable(TextView view) {
            this.view = view;
        }

        @Override
        protected void subscribeListener(Observer<? super TextViewAfterTextChangeEvent> observer) {
            // The observer receives the disposable before the watcher is attached. Disposing it
            // removes the watcher again, through onDispose() below.
            TextChangeDisposable listener = new TextChangeDisposable(view, observer);
            observer.onSubscribe(listener);
            view.addTextChangedListener(listener);
        }

        @Override
        protected TextViewAfterTextChangeEvent getInitialValue() {
            // Value that InitialValueObservable emits at subscription, wrapping the view's current
            // Editable.
            return TextViewAfterTextChangeEvent.create(view, view.getEditableText());
        }

        /**
         * One instance per subscription, serving as both the TextWatcher and the Disposable handed
         * to the observer; MainThreadDisposable runs onDispose on the main thread.
         */
        static final class TextChangeDisposable extends MainThreadDisposable implements TextWatcher {
            private final TextView view;
            private final Observer<? super TextViewAfterTextChangeEvent> observer;

            TextChangeDisposable(TextView view, Observer<? super TextViewAfterTextChangeEvent> observer) {
                this.view = view;
                this.observer = observer;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Forwards every completed change without filtering; the debounce downstream thins
                // the events.
                observer.onNext(TextViewAfterTextChangeEvent.create(view, s));
            }

            @Override
            protected void onDispose() {
                view.removeTextChangedListener(this);
            }
        }
    }

    static final class TextViewObservables {
        /**
         * Factory used by observeSearchInput; it only wraps the view, and nothing is attached
         * until subscription.
         */
        static TextChangeObservable create(TextView view) {
            return new TextChangeObservable(view);
        }
    }
}
