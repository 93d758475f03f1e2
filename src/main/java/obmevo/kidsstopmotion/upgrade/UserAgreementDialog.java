/*
 * A Dialog with a caller-given theme that shows the agreement layout and forwards its two buttons
 * to a BtnListener. setBtnListener may be called before or after show, and a click made while no
 * listener is set does nothing. Neither button dismisses the dialog here, so closing it is left to
 * the listener.
 */
package obmevo.kidsstopmotion.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import obmevo.kidsstopmotion.R;

/**
 * Full-screen dialog asking the user to accept the user agreement and privacy policy.
 */
public class UserAgreementDialog extends Dialog {
    /**
     * Stays null until setBtnListener is called, and it is checked on every click.
     */
    private BtnListener mBtnListener;

    public interface BtnListener {
        void okClick();

        void cancelClick();
    }

    public UserAgreementDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setBtnListener(BtnListener btnListener) {
        mBtnListener = btnListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_agreement);
        // Only agree or disagree close it
        setCancelable(false);
        // The buttons are looked up only after setContentView, because the layout's views don't
        // exist before it.
        findViewById(R.id.agreement_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBtnListener != null) {
                    mBtnListener.okClick();
                }
            }
        });
        findViewById(R.id.agreement_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBtnListener != null) {
                    mBtnListener.cancelClick();
                }
            }
        });
    }
}
