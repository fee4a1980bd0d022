/*
 * Offers setters but no getters for phone_number and scenario, so code outside this class only
 * writes them.
 */
package com.seldavia.test.commonlibrary.Beans;

/**
 * Body of the SMS code request.
 */
public class GetSmsCodeModel {
    private String phone_number;
    private String scenario;

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }
}
