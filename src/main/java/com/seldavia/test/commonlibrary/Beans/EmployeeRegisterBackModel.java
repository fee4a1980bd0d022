package com.seldavia.test.commonlibrary.Beans;

/**
 * The router's reply to a register or profile update: the stored employee.
 */
public class EmployeeRegisterBackModel extends EmployeeExistModel {
}
