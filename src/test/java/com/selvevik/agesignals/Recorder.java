/*
 * Appends in call order, so a test comparing with List.of(...) also proves that no other callback
 * fired. onSupervised joins the bounds with a dash, so an upper bound of -1 reads 13--1.
 */
package com.selvevik.agesignals;

import java.util.ArrayList;
import java.util.List;

/** The engine's side of AgeSignalsCallBack: notes each answer as one line. */
final class Recorder implements AgeSignalsCallBack {
    final List<String> answers = new ArrayList<>();

    @Override
    public void onVerified() {
        answers.add("verified");
    }

    @Override
    public void onSupervised(int ageLower, int ageUpper, String status, String userId, String mostRecentApprovalDate) {
        answers.add(status + " " + ageLower + "-" + ageUpper + " " + userId + " " + mostRecentApprovalDate);
    }

    @Override
    public void onUnknown(String status) {
        answers.add("unknown " + status);
    }

    @Override
    public void onError(String message) {
        answers.add("error " + message);
    }
}
