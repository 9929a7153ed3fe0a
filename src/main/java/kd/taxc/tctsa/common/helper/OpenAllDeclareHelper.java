package kd.taxc.tctsa.common.helper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.KdToolUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Opens the declaration behind a tax statistics (tctb_tjsjb) row.
 */
public class OpenAllDeclareHelper {

    /**
     * Opens the list of the declaration form (the row's metadataid) on that declaration, in a new
     * main tab. tcret_query_report and totf_tysb_declare_main are found by billno = sbbno, the
     * others by the id sbbid. Blank, "0" and "-1" open nothing.
     */
    public static void openTjsjb(IFormView view, String sbbid, String sbbno) {
        if (StringUtils.isBlank(sbbid) || "0".equals(sbbid) || "-1".equals(sbbid)) {
            return;
        }
        DynamicObject tjsjb = QueryServiceHelper.queryOne("tctb_tjsjb", "sbbid,metadataid,formno", new QFilter("sbbid", "=", sbbid).toArray());
        String formId = tjsjb == null ? null : tjsjb.getString("metadataid");
        Long pk = null;
        if ("tcret_query_report".equals(formId) || "totf_tysb_declare_main".equals(formId)) {
            DynamicObject bill = QueryServiceHelper.queryOne(formId, "id", new QFilter("billno", "=", sbbno).toArray());
            pk = bill == null ? null : bill.getLong("id");
        } else if (StringUtils.isNotEmpty(formId)) {
            pk = Long.parseLong(sbbid);
        }
        if (pk == null) {
            view.showTipNotification(ResManager.loadKDString("无详细数据", "OpenAllDeclareHelper_0", "taxc-tctsa-common"));
            return;
        }
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(formId);
        param.setLinkQueryPkIdCollection(KdToolUtils.listToLinkQueryPkidColl(Collections.singletonList(pk)));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }
}
