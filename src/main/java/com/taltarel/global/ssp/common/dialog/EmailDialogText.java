/*
 * Holds, as constants, every English text for the customer-service e-mail dialog and its domain
 * picker: the title and notices, the hints and domain choices, the error messages and the results
 * of sending.
 */
package com.taltarel.global.ssp.common.dialog;

/** The texts that EmailDialog and its domain picker show. */
public final class EmailDialogText {
    public static final String dialogTitle = "Customer Service";
    public static final String headerText = "Send us an inquiry";
    public static final String noticeLine1 = "We collect your e-mail address to answer your inquiry.";
    public static final String noticeLine2 = "It is kept until the inquiry is answered, then deleted.";
    public static final String noticeLine3 = "You may refuse, but then we cannot answer you.";
    public static final String moreText = "more";
    public static final String detailUrl = "https://example.com/privacy";
    /**
     * Contains a line break, so this text shows on two lines wherever it is set unchanged.
     */
    public static final String emailGuideText = "Enter the e-mail address\nat which you want our answer.";
    public static final String emailHintPrefix = "E-mail ";
    public static final String emailHintSuffix = "address";
    public static final String messageHint = "Describe your inquiry.";
    public static final String messageNote = "Please do not include personal information in your message.";
    public static final String agreementNotice = "Do you agree to the collection of your e-mail address?";
    public static final String agreeLabel = "I agree";
    /**
     * ExampleHost finds the send control by this exact text.
     */
    public static final String submitText = "Send";
    /**
     * The three fixed domains; directInputText labels the choice for typing some other domain.
     */
    public static final String domainOption1 = "gmail.com";
    public static final String domainOption2 = "yahoo.com";
    public static final String domainOption3 = "outlook.com";
    public static final String directInputText = "Enter directly";
    /**
     * The texts for the three input checks: no address, a malformed address and no message.
     */
    public static final String emptyEmailError = "Please enter your e-mail address.";
    public static final String invalidEmailError = "The e-mail address is not valid.";
    public static final String emptyMessageError = "Please enter your message.";
    public static final String sentMessage = "Your inquiry has been sent.";
    public static final String sentDetail = "We will answer you by e-mail.";
    public static final String sendFailedMessage = "Your inquiry could not be sent. Please try again.";

    /**
     * Private, so the class is used only through its constants.
     */
    private EmailDialogText() {
    }
}
