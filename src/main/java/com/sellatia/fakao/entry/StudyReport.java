package com.sellatia.fakao.entry;

import java.io.Serializable;

/**
 * The study report shown after the last card of a plan day.
 */
public class StudyReport implements Serializable {
}
