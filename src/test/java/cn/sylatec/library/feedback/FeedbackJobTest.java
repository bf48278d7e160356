/*
 * Runs the feedback round trip against the test server rule: a message is submitted, a new-reply
 * check follows, the conversation is fetched by the session id the submit returned, and a second
 * check follows. Rx schedulers are swapped for trampoline before each test, so every repository
 * call delivers its result synchronously and the lists it fills can be asserted on the next line.
 * The order matters: the second reply check runs after the detail fetch and then reports no new
 * reply. Observers made by collect turn any Rx error into a test failure.
 */
package cn.sylatec.library.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.sylatec.library.feedback.callback.FeedbackCallback;
import cn.sylatec.library.feedback.model.FeedbackDetail;
import cn.sylatec.library.feedback.model.FeedbackNewReply;
import cn.sylatec.library.feedback.model.FeedbackResult;
import cn.sylatec.library.feedback.network.FeedbackRepository;
import cn.sylatec.library.feedback.params.FeedbackParams;
import cn.sylatec.testing.ServerRule;

import io.reactivex.Observer;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Feedback: a message sent is read back in the conversation; support's reply shows up as a new
 * reply until the conversation is read.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Trampoline runs the io and main-thread work on the calling thread, so results exist
        // before the next assertion runs.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        // Resetting keeps the scheduler override from leaking into tests that expect real threads.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void messageIsSentReadBackAndReplyIsNoticed() {
        List<FeedbackResult> sent = new ArrayList<>();
        // The message text is the second argument; the other strings are left empty.
        FeedbackRepository.submitFeedback(app,
                FeedbackParams.buildFeedbackParams("", "药品说明书缺少儿童用量", "", "", "", 1, ""), collect(sent));
        // Exactly one result is expected because the synchronous submit emits a single item.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).isSuccess());
        assertEquals("药品说明书缺少儿童用量", sent.get(0).getContent());

        List<FeedbackNewReply> replies = new ArrayList<>();
        FeedbackRepository.checkNewReply(app, new FeedbackCallback() {
            @Override
            public void onReply(FeedbackNewReply reply) {
                replies.add(reply);
            }

            @Override
            public void onError() {
                throw new AssertionError("check failed");
            }
        });
        // get(0) throws if the callback never fired, so this also checks that a result arrived.
        assertTrue(replies.get(0).isHasNewReply());

        List<FeedbackDetail> details = new ArrayList<>();
        // The session id from the submit result links the fetch to the conversation just started.
        FeedbackRepository.fetchDetail(app, "", String.valueOf(sent.get(0).getSessionId()), collect(details));
        FeedbackDetail detail = details.get(0);
        assertTrue(detail.isSuccess());
        // the conversation ends with the message sent and support's reply to it
        List<FeedbackDetail.DataBean> data = detail.getData();
        // The user's message is second to last with from 1, and support's reply follows it with
        // from 2.
        FeedbackDetail.DataBean mine = data.get(data.size() - 2);
        assertEquals(1, mine.getFrom());
        assertEquals("药品说明书缺少儿童用量", mine.getContent());
        assertNotNull(data.get(data.size() - 1).getContent());
        assertEquals(2, data.get(data.size() - 1).getFrom());

        replies.clear();
        // This check follows the detail fetch; onError is left empty because a failure here would
        // surface as an empty list at the next get(0).
        FeedbackRepository.checkNewReply(app, new FeedbackCallback() {
            @Override
            public void onReply(FeedbackNewReply reply) {
                replies.add(reply);
            }

            @Override
            public void onError() {
            }
        });
        assertFalse(replies.get(0).isHasNewReply());
    }

    /**
     * Adds each emitted item to the given list in arrival order and rethrows any error as an
     * AssertionError so the test fails.
     */
    private static <T> Observer<T> collect(final List<T> into) {
        return new Observer<T>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(T t) {
                into.add(t);
            }

            @Override
            public void onError(Throwable e) {
                throw new AssertionError(e);
            }

            @Override
            public void onComplete() {
            }
        };
    }
}
