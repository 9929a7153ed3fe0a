package kd.taxc.tctsa.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * The orgs the current user may query, and the default org of the report forms.
 */
public class OrgServiceHelper {

    /** Permitted org ids (tax view "40"); an empty list when the lookup fails. Never null. */
    public static List<Long> getOrgListHasPermissionAll() {
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(RequestContext.get().getCurrUserId(), "40", true);
        if (StringUtil.equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode()) && taxResult.getData() != null) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }

    /** The same permitted orgs; the view does not narrow them. */
    public static List<Long> getOrgListHasPermission(IFormView view) {
        return getOrgListHasPermissionAll();
    }

    /** Presets the multi-select "orgs" field, as initOrgArr(view, true). */
    public static void initOrgArrNew(IFormView view) {
        initOrgArr(view, true);
    }

    /**
     * Presets "orgs" with the current org when it is permitted, otherwise the first permitted org.
     * With no permitted org the field is left as it is. multi: the field takes a Long[] of ids.
     */
    public static void initOrgArr(IFormView view, boolean multi) {
        List<Long> permOrgs = getOrgListHasPermissionAll();
        if (permOrgs.isEmpty()) {
            return;
        }
        Long org = RequestContext.get().getOrgId();
        Long defaultOrg = permOrgs.contains(org) ? org : permOrgs.get(0);
        view.getModel().setValue("orgs", multi ? new Long[]{defaultOrg} : defaultOrg);
    }
}
