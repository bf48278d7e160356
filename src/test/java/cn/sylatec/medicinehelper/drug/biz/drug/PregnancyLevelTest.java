package cn.sylatec.medicinehelper.drug.biz.drug;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.drug.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The pregnancy grade screen of a label (FdaDetailActivity) as the instructions page opens it: the
 * grade text wrapped in five characters each side, codes before the bracket and their notes in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class PregnancyLevelTest {

    @Test
    public void eachGradeOfTheLabelIsShownWithItsTranslatedNote() {
        FdaDetailActivity activity = Robolectric.buildActivity(FdaDetailActivity.class,
                FdaDetailActivity.createIntent(RuntimeEnvironment.getApplication(), "DRUGSC/D(acute/for chronic use)DRUGS"))
                .setup().get();

        int[] rows = {R.id.ll_safe_lv_1, R.id.ll_safe_lv_2, R.id.ll_safe_lv_3, R.id.ll_safe_lv_4, R.id.ll_safe_lv_5};
        int[] shown = {View.GONE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE};
        for (int i = 0; i < rows.length; i++) {
            assertEquals("row " + (i + 1), shown[i], activity.findViewById(rows[i]).getVisibility());
        }
        assertEquals("C级(急性)", ((TextView) activity.findViewById(R.id.tv_lv_title_3)).getText().toString());
        assertEquals("D级(长期使用)", ((TextView) activity.findViewById(R.id.tv_lv_title_4)).getText().toString());
    }
}
