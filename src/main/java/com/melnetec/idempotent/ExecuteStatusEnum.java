/*
 * Defines two execution states, each with an integer code and a description; records are created
 * with INIT's code, and a stored status equal to FINISH's code counts as done.
 */
package com.melnetec.idempotent;

public enum ExecuteStatusEnum {

    INIT(0,"未执行"),FINISH(20,"执行完成");

    private int code;
    private String description;

    ExecuteStatusEnum(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public Integer getCode() {
        return this.code;
    }

    public String getName() {
        return description;
    }

    public String getValue() {
        return description;
    }
}
