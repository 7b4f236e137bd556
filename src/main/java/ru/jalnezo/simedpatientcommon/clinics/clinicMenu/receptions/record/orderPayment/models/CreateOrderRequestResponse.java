package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.models;

/**
 * The contract to agree to and the order to pay.
 */
public class CreateOrderRequestResponse {
    public Document document;
    public Order order;

    public static class Document {
        /** HTML. */
        public String content;
    }

    public static class Order {
        public int id;
        public double sum;
        public String paymentUrl;
    }
}
