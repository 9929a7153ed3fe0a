// Stand-in of the outside tax module (kd.taxc.bdtaxr): the request to open a declaration. Not the real API.
package kd.taxc.bdtaxr.common.declare.model.request;

/** Request to open a declaration page (serialized to JSON by the caller). */
public class DeclareRequestModel {

    private Long orgId;
    private String templateType;
    private Long id;
    private String skssqq;
    private String skssqz;
    private String operation;
    private Boolean refresh;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }
}
