/*
 * Defines the setup guide's content as four pages, each built from a title and description string
 * resource looked up through global plus a drawable. GuideActivity shows these pages through its
 * wizard model.
 */
package com.selsator.remotecontrolcollection;

import android.content.Context;

import com.selsator.remotecontrolcollection.wizard.model.AbstractWizardModel;
import com.selsator.remotecontrolcollection.wizard.model.BranchPage;
import com.selsator.remotecontrolcollection.wizard.model.Page;
import com.selsator.remotecontrolcollection.wizard.model.PageList;

public class GuideModel extends AbstractWizardModel {

    /**
     * Passes the context and GlobalClass on to AbstractWizardModel. onNewRootPageList reads its
     * strings through the inherited global field.
     */
    public GuideModel(Context context,GlobalClass global) {
        super(context,global);
    }

    @Override
    protected PageList onNewRootPageList() {
        return new PageList(
                new BranchPage(this, global.getString(R.string.guide_1_title), global.getString(R.string.guide_1_description), R.drawable.icon),
                new BranchPage(this, global.getString(R.string.guide_2_title), global.getString(R.string.guide_2_description), R.drawable.guide_server),
                new BranchPage(this, global.getString(R.string.guide_3_title), global.getString(R.string.guide_3_description), R.drawable.guide_install),
                new BranchPage(this, global.getString(R.string.guide_4_title), global.getString(R.string.guide_4_description), R.drawable.guide_ip)
        );
    }
}
