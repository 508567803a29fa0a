package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SurveyMonkey SDK's survey screen part (the SDK and its service are not served):
 * shows the survey of a hash with its custom variables, one answer field and a submit button.
 * Submitting hands the response to the hosting activity (a Listener); without a network it fails
 * with a bad connection error.
 */
public class SMFeedbackFragment extends Fragment {

    /** Implemented by the activity that hosts the fragment. */
    public interface Listener {
        void onFeedbackFinished(JSONObject response, SMError error);
    }

    private static final String ARG_HASH = "hash";
    private static final String ARG_CUSTOM_VARIABLES = "custom_variables";

    public static SMFeedbackFragment newInstance(String surveyHash, JSONObject customVariables) {
        Bundle args = new Bundle();
        args.putString(ARG_HASH, surveyHash);
        args.putString(ARG_CUSTOM_VARIABLES, customVariables == null ? null : customVariables.toString());
        SMFeedbackFragment fragment = new SMFeedbackFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText("Survey " + getArguments().getString(ARG_HASH) + "\n" + getArguments().getString(ARG_CUSTOM_VARIABLES, ""));
        final EditText answer = new EditText(context);
        Button submit = new Button(context);
        submit.setText("Submit");
        submit.setTag("submit");
        submit.setOnClickListener(v -> submit(answer.getText().toString()));
        layout.addView(title);
        layout.addView(answer);
        layout.addView(submit);
        return layout;
    }

    private void submit(String answer) {
        Listener listener = (Listener) getActivity();
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            listener.onFeedbackFinished(null, new SMError(SMError.ERROR_CODE_BAD_CONNECTION, "No network connection"));
            return;
        }
        JSONObject response = new JSONObject();
        try {
            response.put(ARG_HASH, getArguments().getString(ARG_HASH));
            response.put(ARG_CUSTOM_VARIABLES, getArguments().getString(ARG_CUSTOM_VARIABLES));
            response.put("answer", answer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onFeedbackFinished(response, null);
    }
}
