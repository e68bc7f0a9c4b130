/*
 * Shows the board choice layout and paints its two board titles with a vertical gradient from
 * gold_gradient_start to gold_gradient_end when the view is built.
 */
package com.calravel.smartup.fragment;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calravel.smartup.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class BoardFragment extends Fragment {

    private RelativeLayout cbse, kerala;
    private TextView tvCbse, tvKerala;


    public BoardFragment() {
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
        View view = inflater.inflate(R.layout.fragment_board, container, false);

        cbse = (RelativeLayout) view.findViewById(R.id.cbse);
        kerala = (RelativeLayout) view.findViewById(R.id.kerala);
        tvCbse = (TextView) view.findViewById(R.id.tvCbse);
        tvKerala = (TextView) view.findViewById(R.id.tvKerala);

        // Each title gets its own shader, sized from its own text size.
        setGradient(tvCbse);
        setGradient(tvKerala);

        return view;
    }

    /**
     * Runs the gradient top to bottom, from y = 0 to y = the text size in pixels. CLAMP keeps the
     * end colour past that point, so with a 48 px text size everything below 48 px is drawn in
     * gold_gradient_end.
     */
    private void setGradient(TextView tv) {
        LinearGradient linearGradient = new LinearGradient(
                0.F,0.F,
                0.F,tv.getPaint().getTextSize(),
                new int[]{getResources().getColor(R.color.gold_gradient_start),getResources().getColor(R.color.gold_gradient_end)},
                new float[]{0,1},
                Shader.TileMode.CLAMP);

        // The shader is set on the view's own Paint, so it stays for all later draws of that text.
        tv.getPaint().setShader(linearGradient);
    }

}
