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

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }
}
