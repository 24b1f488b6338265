/*
 * Holds two generated permission names as string constants, grouped in a nested permission class.
 */
package com.cylelix.quiz.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.quiz.exampleclient.quizapp.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE = "com.quiz.exampleclient.quizapp.permission.RECEIVE_ADM_MESSAGE";
  }
}
