/*
 * Entry/exit pool opinion of a row: agree or disagree.
 */
package kd.tdc.talp.common.enums.entryexitpool;

public enum AgreeStatusEnum {
    /** 同意 */
    AGREE("1"),
    /** 不同意 */
    DISAGREE("0");

    private final String status;

    AgreeStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
