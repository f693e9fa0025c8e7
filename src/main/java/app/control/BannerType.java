/*
 * Names the three banner kinds: none, web client or third party.
 */
package app.control;

public enum BannerType {
    None,
    WebClient,
    ThirdParty
}
