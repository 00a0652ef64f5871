/*
 * Names the four list styles a list-style setting can select.
 */
package app.common.types;

/**
 * The list styles the settings may hold (setting_list_style).
 */
public enum ListStyle {
    ClassicSimple, ClassicRich, CardSimple, CardRich
}
