/*
 * Builds a modal dialog where the user types a PIN into a VerifyEditText. Confirming hands the
 * entered text to the registered PinInputListener, while declining only shows a notice. The dialog
 * cannot be dismissed with back or an outside touch, so one of the two buttons must be pressed.
 */
package com.ixtevex.dayeapp.MyFragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.ixtevex.dayeapp.R;
import com.github.cirno_poi.verifyedittextlibrary.VerifyEditText;

public class PinInputDialogFragment extends DialogFragment {
    private VerifyEditText mPinNum;

    private PinInputListener mListener;
    /**
     * Callback for the confirmed PIN. A caller sets it with setOnPinInputListener before the
     * dialog is shown. If none is set, confirming just closes the dialog.
     */
    public interface PinInputListener{
        void onPinInputComplete(String pinNum);
    }

    public void setOnPinInputListener(PinInputListener listener){
        mListener=listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        //获取布局
        View view=LayoutInflater.from(getActivity()).inflate(R.layout.pin_input_dialog,null);
        mPinNum=view.findViewById(R.id.pin_input);

        builder.setView(view)
                .setPositiveButton(R.string.positive_bt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mListener!=null){
                            // getContent returns the text as entered, with no length or digit
                            // check made here.
                            mListener.onPinInputComplete(mPinNum.getContent());
                        }
                    }
                })
                .setNegativeButton(R.string.negative_bt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getActivity(),R.string.input_pin_notice,Toast.LENGTH_SHORT).show();
                    }
                }).setCancelable(false);
        // DialogFragment sets its dialog's cancelable flag from its own, so that is set too.
        setCancelable(false);
        return builder.create();
    }


}
