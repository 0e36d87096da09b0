package com.sylavo.app.appaconnect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.sylavo.app.appaconnect.databinding.FragmentMessageBinding;

/**
 * Shows one message in main_message_Layout. A tap on it runs the listener, if one is set.
 */
public class MessageFragment extends Fragment {
    private String mMessage = "";
    private OnMessageFragmentInteractionListener mListener;
    private FragmentMessageBinding mBinding;

    public interface OnMessageFragmentInteractionListener {
        void onMessageFragmentInteraction();
    }

    public MessageFragment() {
        // Required empty public constructor
    }

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mBinding = FragmentMessageBinding.inflate(inflater, container, false);
        // A message set before the view existed is shown now.
        mBinding.textViewMessage.setText(mMessage);
        mBinding.getRoot().setOnClickListener(view -> {
            if (mListener != null)
                mListener.onMessageFragmentInteraction();
        });
        return mBinding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBinding = null;
    }

    /**
     * May be called before or after the view exists.
     */
    public void setMessage(String message) {
        mMessage = message;
        if (mBinding != null)
            mBinding.textViewMessage.setText(message);
    }

    public OnMessageFragmentInteractionListener getListener() {
        return mListener;
    }

    public void setListener(OnMessageFragmentInteractionListener listener) {
        mListener = listener;
    }
}
