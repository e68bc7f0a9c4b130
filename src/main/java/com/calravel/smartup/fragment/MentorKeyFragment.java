/*
 * Shows a bottom sheet where the user types a mentor key. Verify trims the text and, when it is
 * not empty, passes it to the host SubActivity through subByKey, then closes the sheet. Cancel and
 * the close icon both just dismiss.
 */
package com.calravel.smartup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.calravel.smartup.R;
import com.calravel.smartup.SubActivity;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class MentorKeyFragment extends BottomSheetDialogFragment {

    private EditText etKey;
    private Button btnVerify, btnCancel;
    private ImageView ivClose;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied in onCreate, before the dialog is built, so DialogStyle takes effect.
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mentor_key, container, false);

        etKey = (EditText) view.findViewById(R.id.etKey);
        btnVerify = (Button) view.findViewById(R.id.btnVerify);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        ivClose = (ImageView) view.findViewById(R.id.ivClose);

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed first, so input made only of spaces counts as empty and gets the
                // "complete the form" toast.
                String mentorKey = etKey.getText().toString().trim();
                if (mentorKey.length() > 0)
                {
                    setKey(mentorKey);
                }
                else
                {
                    Toast.makeText(getActivity(), "Please complete the form", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Hands the key over only when the host activity is a SubActivity. With any other host nothing
     * happens and the sheet stays open.
     */
    private void setKey(String mentorKey)
    {
        if (getActivity() instanceof SubActivity)
        {
            ((SubActivity) getActivity()).subByKey(mentorKey);
            // Dismissed only after subByKey has been called with the key.
            dismiss();

        }
    }
}
