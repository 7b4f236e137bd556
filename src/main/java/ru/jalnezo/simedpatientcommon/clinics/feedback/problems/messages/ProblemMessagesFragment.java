/*
 * Shows one problem and its messages and lets the patient reply. initData builds a request for the
 * current user with the problem id, and every load replaces the adapter. Sending a message posts a
 * copy of that request with the text and reloads on success. The adapter drives reading and images
 * through IMessageListener: onMessageRead marks a message read on the server, imageLoadingTask
 * fetches an image on a worker thread, and editItem brings the result back to the main thread.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.adapters.ProblemMessagesRVAdapter;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.ProblemsRepository;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.AddMessageToProblemRequestResponse;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.AddProblemMessageRequestModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInformationRequestModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemMessage;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemMessageInformationRequest;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;

/**
 * One problem of the current patient: its text, the messages of the clinic and the patient (text
 * or image) and a box to write a new one. Unread clinic messages are marked read on the server as
 * they are shown.
 */
public class ProblemMessagesFragment extends BaseFragment implements ProblemMessagesRVAdapter.IMessageListener {

    private static final String ARG_CLINIC_ID = "clinic_id";
    private static final String ARG_PROBLEM_ID = "problem_id";

    /**
     * Posts the adapter's edits from worker threads onto the main thread, where views may be
     * changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Ids of messages whose mark-as-read request is in flight, so repeated binds of a row send
     * only one request.
     */
    private final Set<Long> markingMessages = new HashSet<>();
    private TextView mTvTitle;
    private RecyclerView mRv;
    private ProgressBar mPb;
    private EditText mEtMessage;
    private Button mBtnSend;
    /**
     * Replaced on each load; callbacks capture the adapter they started with and compare it to
     * this field to drop replies meant for an older list.
     */
    private ProblemMessagesRVAdapter adapter;
    /**
     * Built once in initData and stays null when there is no user; then nothing loads and
     * sendMessage does nothing.
     */
    private ProblemInformationRequestModel request;
    private Context appContext;
    private int mClinicId;
    private int mProblemId;

    public static ProblemMessagesFragment newInstance(int clinicId, int problemId) {
        ProblemMessagesFragment fragment = new ProblemMessagesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CLINIC_ID, clinicId);
        args.putInt(ARG_PROBLEM_ID, problemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mClinicId = getArguments().getInt(ARG_CLINIC_ID);
            mProblemId = getArguments().getInt(ARG_PROBLEM_ID);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_problem_messages;
    }

    @Override
    protected void initUI(View view) {
        mTvTitle = view.findViewById(R.id.tv_title);
        mRv = view.findViewById(R.id.rv_messages);
        mPb = view.findViewById(R.id.pb);
        mEtMessage = view.findViewById(R.id.et_message);
        mBtnSend = view.findViewById(R.id.btn_send);
        LinearLayoutManager llm = new LinearLayoutManager(view.getContext());
        // Stacks rows from the bottom, so the last messages sit next to the input box.
        llm.setStackFromEnd(true);
        mRv.setLayoutManager(llm);
        mBtnSend.setOnClickListener(v -> sendMessage());
    }

    @Override
    protected void initData(View view) {
        appContext = view.getContext().getApplicationContext();
        // User id 0 selects the current user; fill sets only the patient fields, so the problem id
        // is set after it.
        request = ProblemInformationRequestModel.fill(new ProblemInformationRequestModel(), appContext, mClinicId, 0);
        if (request == null)
            return;
        request.problemId = mProblemId;
        loadProblem();
    }

    private void loadProblem() {
        mPb.setVisibility(View.VISIBLE);
        ProblemsRepository.getProblemInformation(appContext, request, new OnSimpleProcessingChangesListener<ProblemInfo>() {
            @Override
            public void onPostExecute(ProblemInfo result) {
                // The view may be gone when the reply arrives; its widgets are not touched then.
                if (getView() == null)
                    return;
                mPb.setVisibility(View.GONE);
                if (result == null) {
                    ToastMaster.Message(appContext, getString(R.string.feedback_load_failed));
                    return;
                }
                mTvTitle.setText(result.message);
                // Null messages become an empty list so the adapter always gets a list.
                adapter = new ProblemMessagesRVAdapter(appContext,
                        result.messages != null ? result.messages : new ArrayList<>());
                adapter.setOnReadListener(ProblemMessagesFragment.this);
                mRv.setAdapter(adapter);
            }

            @Override
            public void onError(Exception e) {
                onPostExecute(null);
            }
        });
    }

    private void sendMessage() {
        String text = mEtMessage.getText().toString().trim();
        // The text is trimmed, so a message of only spaces is not sent.
        if (request == null || TextUtils.isEmpty(text))
            return;
        AddProblemMessageRequestModel model = copy(AddProblemMessageRequestModel.class);
        model.message = text;
        // Disabled until the reply so a second tap cannot send twice; both success and failure
        // enable it again.
        mBtnSend.setEnabled(false);
        ProblemsRepository.sendMessage(appContext, model, new OnSimpleProcessingChangesListener<AddMessageToProblemRequestResponse>() {
            @Override
            public void onPostExecute(AddMessageToProblemRequestResponse result) {
                if (getView() == null)
                    return;
                mBtnSend.setEnabled(true);
                if (result == null) {
                    ToastMaster.Message(appContext, getString(R.string.feedback_send_failed));
                    return;
                }
                // On success the box is cleared and the whole problem reloaded, which shows the
                // new message.
                mEtMessage.setText("");
                loadProblem();
            }

            @Override
            public void onError(Exception e) {
                onPostExecute(null);
            }
        });
    }

    /**
     * The request for this problem under another body type, e.g. with a message id added.
     */
    private <T extends ProblemInformationRequestModel> T copy(Class<T> type) {
        // Round-trips through JSON: fields the two types share, such as medorgId, barcode, phone
        // and problemId, carry over, the others stay at their defaults, and request is left
        // unchanged.
        return HttpHelper.GSON.fromJson(HttpHelper.GSON.toJson(request), type);
    }

    private ProblemMessageInformationRequest messageRequest(ProblemMessage item) {
        ProblemMessageInformationRequest model = copy(ProblemMessageInformationRequest.class);
        model.messageId = item.messageId;
        return model;
    }

    @Override
    public void onMessageRead(final ProblemMessage item, final int position) {
        // Set.add returns false for an id already in flight, which drops the repeat.
        if (!markingMessages.add(item.messageId))
            return;
        final ProblemMessagesRVAdapter shown = adapter;
        ProblemsRepository.markMessageAsReaded(appContext, messageRequest(item), new OnSimpleProcessingChangesListener<String>() {
            @Override
            public void onPostExecute(String result) {
                // Removed on success and failure alike, so a failed mark is tried again when the
                // row is next shown.
                markingMessages.remove(item.messageId);
                // The row is marked only if the same adapter is shown and the position still holds
                // this message; for example, a reply for position 3 that arrives after a reload
                // has built a new adapter is dropped.
                if (result != null && shown == adapter && position < shown.getItemCount()
                        && shown.getItemId(position) == item.messageId)
                    shown.markViewAsReaded(position);
            }

            @Override
            public void onError(Exception e) {
                onPostExecute(null);
            }
        });
    }

    /**
     * Called on the adapter's worker thread; hops to the main thread.
     */
    @Override
    public void editItem(final int position, final ProblemMessage message) {
        final ProblemMessagesRVAdapter shown = adapter;
        mainHandler.post(() -> {
            // The same adapter and range checks drop edits that arrive after a reload or for
            // positions no longer present.
            if (shown == adapter && position < shown.getItemCount())
                shown.editItem(position, message);
        });
    }

    /**
     * Runs on a worker thread: fetches the message with its image; null while there is no image.
     */
    @Override
    public ProblemMessage imageLoadingTask(ProblemMessage item, int position) {
        ProblemMessage message = ProblemsRepository.getImageSynchronously(appContext, messageRequest(item));
        // getBitmap decodes the base64 image and caches the bitmap in the message, so the adapter
        // gets it ready; null comes back when no message or no bitmap is obtained.
        return message != null && message.getBitmap(appContext) != null ? message : null;
    }
}
