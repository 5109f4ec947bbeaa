/*
 * Holds an order's status data as four strings: orderStatus, status, orderStatusName and reason.
 * They are set through the full constructor or the setters and read back through the getters, with
 * no checks or conversion.
 */
package com.cytavex.android.worklib.model;

public class OrderStatus {
          private String orderStatus;
          private String status;
          private String orderStatusName;
          private String reason;

          /**
           * Leaves all four fields null until the setters are called.
           */
          public OrderStatus() {
          }

          /**
           * Copies the four arguments in the order given; nulls are stored as they are.
           */
          public OrderStatus(String orderStatus, String status, String orderStatusName, String reason) {
                    this.orderStatus = orderStatus;
                    this.status = status;
                    this.orderStatusName = orderStatusName;
                    this.reason = reason;
          }

          public void setOrderStatus(String orderStatus) {
                    this.orderStatus = orderStatus;
          }

          public void setStatus(String status) {
                    this.status = status;
          }

          public void setOrderStatusName(String orderStatusName) {
                    this.orderStatusName = orderStatusName;
          }

          public void setReason(String reason) {
                    this.reason = reason;
          }

          public String getOrderStatus() {
                    return orderStatus;
          }

          public String getStatus() {
                    return status;
          }

          public String getOrderStatusName() {
                    return orderStatusName;
          }

          public String getReason() {
                    return reason;
          }
}
