/*
 * Nests the employee under data.employee with name, mobile, region and station names.
 * EmployeeRegisterBackModel extends this class, so register and exists replies share one shape.
 */
package com.seldavia.test.commonlibrary.Beans;

/**
 * The router's employee reply; success false means the employee is not registered.
 */
public class EmployeeExistModel {
    private boolean success;
    private DataBean data;

    public boolean isSuccess() {
        return success;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private EmployeeBean employee;

        public EmployeeBean getEmployee() {
            return employee;
        }
    }

    /**
     * All four fields are plain strings; a field absent from the parsed reply stays null.
     */
    public static class EmployeeBean {
        private String employeeName;
        private String employeeMobile;
        private String regionName;
        private String stationName;

        public String getEmployeeName() {
            return employeeName;
        }

        public String getEmployeeMobile() {
            return employeeMobile;
        }

        public String getRegionName() {
            return regionName;
        }

        public String getStationName() {
            return stationName;
        }
    }
}
