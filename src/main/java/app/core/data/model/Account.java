/*
 * Holds the id and name that the server gives for the signed-in user.
 */
package app.core.data.model;

/**
 * The signed-in user of a forum module, as the server reports it.
 */
public class Account {
    public String userId;
    public String userName;
}
