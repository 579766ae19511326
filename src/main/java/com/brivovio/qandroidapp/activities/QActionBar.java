/*
 * Builds a custom action bar for an activity from the action_bar layout, replacing the platform
 * title, home icon and up arrow with its own views. The constructor reads the current department
 * from the session manager and sets that department's icon. It then hides the option image, the
 * department icon or the up area according to its three On/Off flags. After construction, callers
 * set the title and attach listeners for the up and option areas. The left area always gets a
 * listener that goes back only when the up action was enabled.
 */
package com.brivovio.qandroidapp.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovio.qandroidapp.R;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.utils.Utils;

public class QActionBar {
    /**
     * Three separate On/Off enums keep constructor call sites readable and prevent the flags from
     * being passed in the wrong order.
     */
    public enum UpAction { On, Off };
    public enum OptionAction { On, Off };
    public enum Department { On, Off };

    private final ImageView imgUp;
    private final ImageView imgOption;
    private final TextView tvTitle;
    private final View vwOption;
    private final View vwUp;
    private final View vwLeft;
    private final Activity activity;
    private final ImageView imgDepartment;
    /**
     * Read once from the session at construction, so a later change of department does not update
     * an existing bar.
     */
    private final BaseEnums.Department department;
    private UpAction upAction;

    public QActionBar(Activity activity, Department departmentIcon, OptionAction optionAction, UpAction upAction){
        this.upAction = upAction;
        this.activity = activity;
        this.department = QSessionManager.sharedInstance(activity.getApplicationContext()).getCurrentDepartment(activity.getApplicationContext());
        ActionBar mActionBar = activity.getActionBar();

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        // Inflated with no parent; the MATCH_PARENT layout params above give it the full size of
        // the action bar when it is set as the custom view.
        View mCustomView = LayoutInflater.from(activity).inflate(R.layout.action_bar, null);
        vwUp = mCustomView.findViewById(R.id.lay_up);
        vwLeft = mCustomView.findViewById(R.id.lay_left);
        imgUp = (ImageView) mCustomView.findViewById(R.id.img_up);
        imgDepartment = (ImageView) mCustomView.findViewById(R.id.img_icon);
        tvTitle = (TextView) mCustomView.findViewById(R.id.tv_title);
        vwOption = mCustomView.findViewById(R.id.lay_option);
        imgOption = (ImageView) mCustomView.findViewById(R.id.img_options);

        tvTitle.setTypeface(Utils.getIranTypeFace());

        mActionBar.setCustomView(mCustomView, layoutParams);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);

        // Hiding here uses GONE, so the hidden parts take no space in the layout;
        // setOptionActionVisible uses INVISIBLE instead.
        if (optionAction == OptionAction.Off) {
            imgOption.setVisibility(View.GONE);
        }

        if (departmentIcon == Department.Off) {
            imgDepartment.setVisibility(View.GONE);
        }

        if (upAction == UpAction.Off) {
            vwUp.setVisibility(View.GONE);
        }

        // The icon is set even when the department icon is hidden, so an unexpected department
        // still throws here.
        initializeDepartment();
        vwLeft.setOnClickListener(getDefaultBackBehavior());
    }

    /**
     * Picks the white drawable for Classified, Vehicle or Realestate; any other department value
     * falls out of the switch and reaches the exception.
     */
    private void initializeDepartment() {
        switch (department){
            case Classified:
                imgDepartment.setImageResource(R.drawable.ic_products_and_services_white);
                return;
            case Vehicle:
                imgDepartment.setImageResource(R.drawable.ic_vehicles_white);
                return;
            case Realestate:
                imgDepartment.setImageResource(R.drawable.ic_real_estate_white);
                return;
        }

        throw new RuntimeException("Unexpected department");
    }

    public void setDepartmentAsTitle(){
        setTitle(department.nameResorce);
    }

    public void setTitle(int resourceId) {
        setTitle(activity.getString(resourceId));
    }

    public void setTitle(String title){
        tvTitle.setText(title);
    }

    private View.OnClickListener getDefaultBackBehavior() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // upAction is checked when the click happens, so a bar built with UpAction.Off
                // ignores clicks on the left area.
                if (upAction == UpAction.On) {
                    activity.onBackPressed();
                }
            }
        };
    }

    public void setUpAction(View.OnClickListener onClickListener)
    {
        vwUp.setOnClickListener(onClickListener);
    }

    public void setOption(int imageResource) {
        imgOption.setImageResource(imageResource);

    }

    public void setOptionAction(View.OnClickListener onClickListener)
    {
         vwOption.setOnClickListener(onClickListener);
    }

    /**
     * INVISIBLE keeps the option image's space in the layout, unlike the GONE used in the
     * constructor.
     */
    public void setOptionActionVisible(boolean visible) {
        if (visible){
            imgOption.setVisibility(View.VISIBLE);
        }else{
            imgOption.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * For screens that need only a title: the icon, option and up area are all hidden, and a click
     * on the left area does nothing.
     */
    public static QActionBar withoutIcons(Activity activity){
        return new QActionBar(activity,Department.Off, OptionAction.Off, UpAction.Off);
    }
}
