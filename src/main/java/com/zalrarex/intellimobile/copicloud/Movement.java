package com.zalrarex.intellimobile.copicloud;

/**
 * Movement class. A movement of credit or payment.
 */
public class Movement {

    String admin_user; // Admin user.
    String recipient_user; // User recipient of a movement.
    String creation_datetime; // Creation time of a movement.
    String prepayment; // Prepayment id
    String detail; // Full detail, or auxiliar information.
    String order; // Order identifier
    /**
     * amount is kept as text. amount_number is a boxed Double and may be null.
     */
    String amount;
    String last_update_datetime;
    Double amount_number;
}
