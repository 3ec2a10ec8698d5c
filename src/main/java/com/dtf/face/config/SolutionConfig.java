/*
 * Holds the solution's guide page settings as one public field.
 */
package com.dtf.face.config;

public class SolutionConfig {
    public NavigatePage navi;
}
