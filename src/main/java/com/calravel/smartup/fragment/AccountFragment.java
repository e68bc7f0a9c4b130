/*
 * Shows the account's name, phone, email, address, date of birth and gender, taken from the
 * fragment's argument bundle when the view is built. The public setters let the host change those
 * texts later. The two edit icons call showEditAccountFragment or showUpdateStudentFragment on
 * ProfileActivity.
 */
package com.calravel.smartup.fragment;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calravel.smartup.ProfileActivity;
import com.calravel.smartup.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 */
public class AccountFragment extends Fragment {

    private  TextView tvName,tvPhone,tvEmail,tvAddress, tvDob, tvGender;
    private ImageView ivAccountEdit, ivStudentEdit;

    /**
     * This is the argument bundle read in onCreateView. setTxt reads it without a null check, so
     * the fragment must be given arguments before its view is built.
     */
    private Bundle data;

    public AccountFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        data = this.getArguments();

        tvName = view.findViewById(R.id.tvName);
        tvPhone = view.findViewById(R.id.tvPhone);
        tvEmail = view.findViewById(R.id.tvEmail);
        tvAddress = view.findViewById(R.id.tvAddress);
        tvDob = view.findViewById(R.id.tvDOb);
        tvGender = view.findViewById(R.id.tvGender);


        // The bundle's dob string is shown as given here; only setDob rewrites it into
        // day-month-year form.
        setTxt("name", tvName);
        setTxt("phone", tvPhone);
        setTxt("email", tvEmail);
        setTxt("address", tvAddress);
        setTxt("dob", tvDob);
        setTxt("gender", tvGender);

        ivAccountEdit = view.findViewById(R.id.ivAccountEdit);
        ivAccountEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The instanceof test is false when the fragment is detached and getActivity
                // returns null, so a late click does nothing instead of throwing.
                if (getActivity() instanceof ProfileActivity) {
                    ((ProfileActivity) getActivity()).showEditAccountFragment();
                }
            }
        });

        ivStudentEdit = view.findViewById(R.id.ivStudentEdit);
        ivStudentEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof ProfileActivity) {
                    ((ProfileActivity) getActivity()).showUpdateStudentFragment();
                }
            }
        });

        return view;
    }

    private void setGradient(TextView tv) {
        LinearGradient linearGradient = new LinearGradient(
                0.F,0.F,
                0.F,tv.getPaint().getTextSize(),
                new int[]{getResources().getColor(R.color.gold_gradient_start),getResources().getColor(R.color.gold_gradient_end)},
                new float[]{0,1},
                Shader.TileMode.CLAMP);

        tv.getPaint().setShader(linearGradient);
    }

    /**
     * These setters write to views assigned in onCreateView, so they may only be called after the
     * view has been created.
     */
    public void setName(String name) {
        tvName.setText(name);
    }

    public void setEmail(String email) {
        tvEmail.setText(email);
    }

    public void setPhone(String phone) {
        tvPhone.setText(phone);
    }

    public void setAddress(String address) {
        tvAddress.setText(address);
    }

    public void setDob(String dob) {
        tvDob.setText(formatDob(dob));
    }

    public void setGender(String gender) {
        tvGender.setText(gender);
    }

    /**
     * A key that is missing, or that maps to null, leaves the text the layout already had.
     */
    private void setTxt(String key, TextView tv) {
        if (data.containsKey(key)) {
            String val = data.getString(key);
            if (val != null) {
                tv.setText(val);
            }
        }
    }

    /**
     * Parses year-month-day and prints day-month-year, so "2005-03-09" becomes "09-03-2005". A
     * string that does not parse is logged and gives "". The parser is lenient by default, so
     * "2005-02-30" rolls over and shows "02-03-2005".
     */
    private String formatDob(String dob) {
        String retVal = "";

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date date = format.parse(dob);
            SimpleDateFormat format2 = new SimpleDateFormat("dd-MM-yyyy");

            retVal = format2.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return retVal;
    }

}
