/*
 * Works out which fields of a ChallengeRequestData are missing and returns a FieldErrorCollector
 * that records them. collectErrors is the entry point. It first requires a challenge completion
 * indicator. When that indicator is "N" in any case, it checks the ACS UI type and hands off to
 * one of five type-specific builders, or to buildBaseErrors for any other type. An indicator other
 * than "N" gets only the base checks. Each type-specific builder starts from buildBaseErrors and
 * adds its own fields to that collector, while the two static counters are read and rewritten
 * across all methods and carry over from call to call.
 */
package com.solretix.validation;

/**
 * Collects the missing required fields of a challenge message, depending on its ACS UI type.
 */
public final class RequiredFieldChecker {
    // Counters mixed on every call and used to pick between branches.
    private static int state;
    /**
     * step starts at 1 and state at Java's default of 0, so the first call's branch choices follow
     * from these starting values; later calls see whatever earlier calls left behind.
     */
    private static int step = 1;

    /**
     * Used for UI type "02". It starts from the base-field collector, then flags ChallengeInfoText
     * and SubmitAuthenticationLabel when StringChecks.hasText rejects them, and
     * ChallengeSelectInfo when its list is empty. Breaking out of the labelled block skips the
     * info-text flag once text is found.
     */
    private static FieldErrorCollector buildChallengeUiErrors(ChallengeRequestData challengeRequestData) {
        int cur = state;
        // The XOR plus twice the AND equals cur + 0x37. With state at 0 this gives 55, so step
        // becomes 55 and the odd arm is taken.
        int i = (cur ^ 0x37) + ((cur & 0x37) << 1);
        step = i % 128;
        FieldErrorCollector error;
        infoTextChecked: {
            if (i % 2 == 0) {
                error = buildBaseErrors(challengeRequestData);
                boolean hasInfoText = StringChecks.hasText(challengeRequestData.getChallengeInfoText());
                int i1 = 88 / 0;
                if (hasInfoText) {
                    break infoTextChecked;
                }
            } else {
                error = buildBaseErrors(challengeRequestData);
                // The info text goes through hasText rather than isPresent, so it is judged by
                // StringChecks' text rule and not by mere presence.
                if (StringChecks.hasText(challengeRequestData.getChallengeInfoText())) {
                    break infoTextChecked;
                }
            }
            // Reached only when the info text failed hasText; the counter updates around setField
            // do not change which field name is recorded.
            int cur1 = step;
            int i1 = cur1 ^ 0x5d;
            int i2 = -(-((cur1 & 0x5d) << 1));
            int i3 = ((i1 | i2) << 1) - (i2 ^ i1);
            state = i3 % 128;
            int i4 = i3 % 2;
            error.setField(false, "ChallengeInfoText");
            int cur2 = step;
            int i5 = (cur2 & 0x11) + (cur2 | 0x11);
            state = i5 % 128;
            int i6 = i5 % 2;
        }
        // The submit label is checked whether or not the info text was flagged, so one call can
        // record several missing fields on the same collector.
        if (!StringChecks.hasText(challengeRequestData.getSubmitAuthenticationLabel())) {
            int cur1 = step;
            int i1 = ((cur1 | 0x17) << 1) - (cur1 ^ 0x17);
            state = i1 % 128;
            int i2 = i1 % 2;
            error.setField(false, "SubmitAuthenticationLabel");
            int cur2 = state;
            int i3 = cur2 ^ 7;
            int i4 = -(-((cur2 & 7) << 1));
            int i5 = ((i3 | i4) << 1) - (i4 ^ i3);
            step = i5 % 128;
            int i6 = i5 % 2;
        }
        // An empty option list counts as missing; a single element of any content satisfies this
        // check.
        if (challengeRequestData.getChallengeSelectInfo().size() <= 0) {
            int cur1 = state;
            int i1 = cur1 & 0x41;
            int i2 = (cur1 | 0x41) & ~i1;
            int i3 = i1 << 1;
            int i4 = (i2 & i3) + (i2 | i3);
            step = i4 % 128;
            int i5 = i4 % 2;
            error.setField(false, "ChallengeSelectInfo");
            int i6 = state + 87;
            step = i6 % 128;
            int i7 = i6 % 2;
        }
        // The last counter update before returning the collector that buildBaseErrors created and
        // this method extended.
        int cur1 = state;
        int i1 = cur1 & 0x33;
        int i2 = ((cur1 ^ 0x33 | i1) << 1) - ~-((cur1 | 0x33) & ~i1) - 1;
        step = i2 % 128;
        if (i2 % 2 == 0) {
            throw null;
        }
        return error;
    }

    /**
     * Used for UI type "04". It adds ChallengeInfoText, tested with hasText, and OobContinueLabel,
     * tested with isPresent, to the base checks. The continue label uses the same presence test as
     * the identifier fields in buildBaseErrors, not the text test used for the info text.
     */
    private static FieldErrorCollector buildOobErrors(ChallengeRequestData challengeRequestData) {
        // state is replaced by step + 15; for example, step 1 gives 16, so state becomes 16.
        int i = step + 15;
        state = i % 128;
        int i1 = i % 2;
        // The base fields are checked first, so their errors are already on the collector before
        // the out-of-band fields are added.
        FieldErrorCollector error = buildBaseErrors(challengeRequestData);
        if (!StringChecks.hasText(challengeRequestData.getChallengeInfoText())) {
            int cur = state;
            int i2 = cur & 0x17;
            int i3 = i2 - ~(cur ^ 0x17 | i2) - 1;
            step = i3 % 128;
            if (i3 % 2 == 0) {
                error.setField(true, "ChallengeInfoText");
            } else {
                error.setField(false, "ChallengeInfoText");
            }
            int cur1 = step;
            int i4 = (cur1 ^ 0x2d | cur1 & 0x2d) << 1;
            int i5 = -(~cur1 & 0x2d | cur1 & ~0x2d);
            int i6 = (i4 & i5) + (i5 | i4);
            state = i6 % 128;
            int i7 = i6 % 2;
        }
        // The continue label is checked independently of the info text, so both can be reported in
        // one call.
        if (!StringChecks.isPresent(challengeRequestData.getOobContinueLabel())) {
            int cur = state;
            int i2 = cur & 0x7b;
            int i3 = -(-(cur ^ 0x7b | i2));
            int i4 = (i2 & i3) + (i3 | i2);
            step = i4 % 128;
            int i5 = i4 % 2;
            error.setField(false, "OobContinueLabel");
            int cur1 = state;
            int i6 = (cur1 & 0x43) + (cur1 | 0x43);
            step = i6 % 128;
            int i7 = i6 % 2;
        }
        int cur = state;
        int i2 = cur & 0x4f;
        int i3 = (cur ^ 0x4f | i2) << 1;
        int i4 = -((cur | 0x4f) & ~i2);
        int i5 = (i3 ^ i4) + ((i4 & i3) << 1);
        step = i5 % 128;
        if (i5 % 2 == 0) {
            throw null;
        }
        return error;
    }

    /**
     * Checks the fields shared by every path: the 3DS server and ACS transaction IDs and the ACS
     * counter via isPresent, then the completion indicator, message version and SDK transaction
     * ID. A fresh collector is created per call and each missing field adds one setField call to
     * it, so several missing fields can be recorded in one pass.
     */
    private static FieldErrorCollector buildBaseErrors(ChallengeRequestData challengeRequestData) {
        FieldErrorCollector error = new FieldErrorCollector();
        if (!StringChecks.isPresent(challengeRequestData.getThreeDSServerTransID())) {
            int cur = step;
            // (cur & 0x6b) + (cur | 0x6b) equals cur + 0x6b; with step at 1 this is 108, so state
            // becomes 108 and the else arm runs.
            int i = (cur & 0x6b) + (cur | 0x6b);
            state = i % 128;
            if (i % 2 != 0) {
                error.setField(true, "ThreeDSServerTransID");
            } else {
                error.setField(false, "ThreeDSServerTransID");
            }
        }
        if (!StringChecks.isPresent(challengeRequestData.getAcsCounterAtoS())) {
            // state + 89 becomes step; e.g. state 108 gives 197, stored as 69 after % 128.
            int i = state + 89;
            step = i % 128;
            if (i % 2 == 0) {
                error.setField(true, "AcsCounterAtoS");
            } else {
                error.setField(false, "AcsCounterAtoS");
            }
        }
        if (!StringChecks.isPresent(challengeRequestData.getAcsTransID())) {
            int cur = state;
            int i = cur & 0x79;
            int i1 = (cur | 0x79) & ~i;
            int i2 = i << 1;
            int i3 = ((i1 | i2) << 1) - (i1 ^ i2);
            step = i3 % 128;
            if (i3 % 2 == 0) {
                error.setField(true, "AcsTransID");
            } else {
                error.setField(false, "AcsTransID");
            }
            int i4 = step + 76;
            int i5 = ~i4 + (i4 << 1);
            state = i5 % 128;
            int i6 = i5 % 2;
        }
        // A present indicator equal to exactly "Y" is case-sensitive here, unlike the "N" test in
        // collectErrors. It also requires TransStatus to pass StringChecks.hasLength with 1; any
        // other present value needs nothing more.
        if (StringChecks.isPresent(challengeRequestData.getChallengeCompletionInd())) {
            if (challengeRequestData.getChallengeCompletionInd().equals("Y")) {
                int cur = step;
                int i = (cur & 0x33) + (cur | 0x33);
                state = i % 128;
                int i1 = i % 2;
                if (!StringChecks.hasLength(challengeRequestData.getTransStatus(), 1)) {
                    int cur1 = step;
                    int i2 = cur1 | 0x17;
                    int i3 = i2 << 1;
                    int i4 = -(~(cur1 & 0x17) & i2);
                    int i5 = ((i3 | i4) << 1) - (i4 ^ i3);
                    state = i5 % 128;
                    int i6 = i5 % 2;
                    error.setField(false, "TransStatus");
                }
            }
        } else {
            // An absent indicator is reported by name here as well, so this method flags it even
            // outside the collectErrors pre-check.
            int cur = state;
            int i = (cur ^ 0x43) + ((cur & 0x43) << 1);
            step = i % 128;
            int i1 = i % 2;
            error.setField(false, "ChallengeCompletionInd");
            int cur1 = step;
            int i2 = cur1 & 0x2d;
            int i3 = cur1 ^ 0x2d | i2;
            int i4 = (i2 ^ i3) + ((i3 & i2) << 1);
            state = i4 % 128;
            int i5 = i4 % 2;
        }
        // The message version uses the same presence test as the identifiers; a missing one adds
        // MessageVersion.
        if (!StringChecks.isPresent(challengeRequestData.getMessageVersion())) {
            int i = state + 43;
            step = i % 128;
            int i1 = i % 2;
            error.setField(false, "MessageVersion");
            int cur = state;
            int i2 = cur | 0x4f;
            int i3 = (i2 << 1) - (~(cur & 0x4f) & i2);
            step = i3 % 128;
            int i4 = i3 % 2;
        }
        // The SDK transaction ID is the last field checked, so its error, if any, is recorded
        // after all the others.
        if (!StringChecks.isPresent(challengeRequestData.getSdkTransID())) {
            int cur = state;
            int i = (cur ^ 0x5f | cur & 0x5f) << 1;
            int i1 = -(~cur & 0x5f | cur & ~0x5f);
            int i2 = ((i | i1) << 1) - (i1 ^ i);
            step = i2 % 128;
            int i3 = i2 % 2;
            error.setField(false, "SdkTransID");
            int cur1 = step;
            int i4 = ((cur1 | 0x31) << 1) - (cur1 ^ 0x31);
            state = i4 % 128;
            int i5 = i4 % 2;
        }
        int cur = state;
        int i = cur & 0x79;
        int i1 = -(-(cur ^ 0x79 | i));
        int i2 = (i ^ i1) + ((i1 & i) << 1);
        step = i2 % 128;
        int i3 = i2 % 2;
        return error;
    }

    /**
     * Entry point for the package. It validates the completion indicator, then either stops,
     * checks only base fields, or picks a builder by ACS UI type. Apart from the two early exits,
     * it returns the collector made by the chosen builder and not its own.
     */
    static FieldErrorCollector collectErrors(ChallengeRequestData challengeRequestData) {
        // The UI type is read once up front, so the length test, the hashCode switch and the
        // equals checks all see the same value.
        String acsUiType = challengeRequestData.getAcsUiType();
        // This collector carries only the early-exit errors, a missing indicator or a bad UI type;
        // the builders called later create and return their own.
        FieldErrorCollector error = new FieldErrorCollector();
        if (!StringChecks.isPresent(challengeRequestData.getChallengeCompletionInd())) {
            int cur = step;
            int i = cur & 0x57;
            int i1 = ((cur ^ 0x57 | i) << 1) - ~-((cur | 0x57) & ~i) - 1;
            state = i1 % 128;
            int i2 = i1 % 2;
            error.setField(false, "ChallengeCompletionInd");
            int cur1 = step;
            int i3 = cur1 ^ 0x59;
            int i4 = (cur1 & 0x59) << 1;
            int i5 = ((i3 | i4) << 1) - (i4 ^ i3);
            state = i5 % 128;
            int i6 = i5 % 2;
        }
        // Stops before any UI-type logic once the indicator check has left the collector invalid,
        // returning just that error.
        if (!error.isValid()) {
            int i = state + 89;
            step = i % 128;
            int i1 = i % 2;
            return error;
        }
        int cur = step;
        int i = cur ^ 3;
        int i1 = ((cur & 3 | i) << 1) - ~-i - 1;
        state = i1 % 128;
        if (i1 % 2 != 0) {
            challengeRequestData.getChallengeCompletionInd().equalsIgnoreCase("N");
            throw null;
        }
        // Only an indicator of "N", in either case, leads into the UI-type checks; any other
        // present value falls through to the buildBaseErrors call at the end.
        if (challengeRequestData.getChallengeCompletionInd().equalsIgnoreCase("N")) {
            // Validity is set from StringChecks.hasLength with 2, so a UI type failing that test
            // is reported as AcsUiType without running any builder.
            error.setValid(StringChecks.hasLength(acsUiType, 2));
            if (error.isValid()) {
                int cur1 = state;
                // Index of the UI type: 0 = "05", 1 = "01", 2 = "03", 3 = "04", 4 = "02", -1 = other
                int uiTypeIndex = -1;
                int i3 = (-1 << 1) - ~(((cur1 | 0x18) << 1) - (cur1 ^ 0x18));
                step = i3 % 128;
                // The labelled blocks turn the hashCode switch into jumps. Breaking check04 lands
                // at the "04" test, check03 at "03", check02 at "02" and check01 at "01". A plain
                // break falls to the "05" test, and breaking resolved leaves uiTypeIndex at -1.
                resolved: {
                    check01: {
                        check02: {
                            check03: {
                                check04: {
                                    if (i3 % 2 == 0) {
                                        int hashCode = acsUiType.hashCode();
                                        int i4 = 82 / 0;
                                        switch (hashCode) {
                                            case 1537:
                                                break check01;
                                            case 1538:
                                                break check02;
                                            case 1539:
                                                break check03;
                                            case 1540:
                                                break check04;
                                            case 1541:
                                                break;
                                            default:
                                                break resolved;
                                        }
                                    } else {
                                        // String.hashCode weighs the first character by 31, so
                                        // "01" hashes to 48 * 31 + 49 = 1537, and 1537 to 1541
                                        // line up with "01" to "05". Because distinct strings can
                                        // share a hash, each landing point confirms the exact text
                                        // with equals.
                                        switch (acsUiType.hashCode()) {
                                            case 1537:
                                                break check01;
                                            case 1538:
                                                break check02;
                                            case 1539:
                                                break check03;
                                            case 1540:
                                                break check04;
                                            case 1541:
                                                break;
                                            default:
                                                break resolved;
                                        }
                                    }
                                    // A different string with this hash fails equals, leaves
                                    // uiTypeIndex at -1 and ends up with only the base checks.
                                    if (acsUiType.equals("05")) {
                                        int cur2 = state;
                                        int i4 = ((cur2 ^ 0x6f | cur2 & 0x6f) << 1) - (cur2 & ~0x6f | ~cur2 & 0x6f);
                                        step = i4 % 128;
                                        int i5 = i4 % 2;
                                        int i6 = (cur2 & 0x52) + (cur2 | 0x52);
                                        int i7 = ~i6 + (i6 << 1);
                                        step = i7 % 128;
                                        int i8 = i7 % 2;
                                        uiTypeIndex = 0;
                                    }
                                    break resolved;
                                }
                                // Same confirm-then-index pattern as for "05": only an exact "04"
                                // sets index 3.
                                if (acsUiType.equals("04")) {
                                    int cur2 = step;
                                    int i4 = cur2 & 0x65;
                                    int i5 = i4 + (cur2 ^ 0x65 | i4);
                                    state = i5 % 128;
                                    int i6 = i5 % 2;
                                    int i7 = cur2 & 0x1b;
                                    int i8 = ((cur2 ^ 0x1b | i7) << 1) - ((cur2 | 0x1b) & ~i7);
                                    state = i8 % 128;
                                    int i9 = i8 % 2;
                                    uiTypeIndex = 3;
                                }
                                break resolved;
                            }
                            // A non-matching string leaves resolved at once with the index still
                            // -1.
                            if (!acsUiType.equals("03")) {
                                break resolved;
                            }
                            int cur2 = state;
                            int i4 = (cur2 ^ 0x79 | cur2 & 0x79) << 1;
                            int i5 = -(~cur2 & 0x79 | cur2 & ~0x79);
                            int i6 = (i4 ^ i5) + ((i5 & i4) << 1);
                            int i7 = i6 % 128;
                            step = i7;
                            int i8 = i6 % 2;
                            int i9 = ((i7 ^ 0x65 | i7 & 0x65) << 1) - (~i7 & 0x65 | i7 & ~0x65);
                            state = i9 % 128;
                            int i10 = i9 % 2;
                            uiTypeIndex = 2;
                            break resolved;
                        }
                        // Only an exact "02" sets index 4, which routes to buildChallengeUiErrors.
                        if (acsUiType.equals("02")) {
                            int cur2 = state;
                            int i4 = cur2 & 0xf;
                            int i5 = i4 + (cur2 ^ 0xf | i4);
                            step = i5 % 128;
                            int i6 = i5 % 2;
                            int i7 = cur2 & 0x53;
                            int i8 = -(-(cur2 ^ 0x53 | i7));
                            int i9 = ((i7 | i8) << 1) - (i8 ^ i7);
                            step = i9 % 128;
                            int i10 = i9 % 2;
                            uiTypeIndex = 4;
                        }
                        break resolved;
                    }
                    // The last landing point; an exact "01" sets index 1 for buildTextErrors.
                    if (acsUiType.equals("01")) {
                        int cur2 = step;
                        int i4 = cur2 & 0x35;
                        int i5 = -(-(cur2 | 0x35));
                        int i6 = (i4 ^ i5) + ((i5 & i4) << 1);
                        int i7 = i6 % 128;
                        state = i7;
                        int i8 = i6 % 2;
                        int i9 = i7 | 0x5d;
                        int i10 = (i9 << 1) - (~(i7 & 0x5d) & i9);
                        step = i10 % 128;
                        int i11 = i10 % 2;
                        uiTypeIndex = 1;
                    }
                }
                // Dispatch on the index: 0 goes to buildHtmlErrors, 1 to buildTextErrors, 2 to
                // buildChallengeInfoErrors, 3 to buildOobErrors and 4 to buildChallengeUiErrors.
                // -1, meaning any other type that passed the length test, goes to buildBaseErrors
                // alone.
                if (uiTypeIndex != 0) {
                    if (uiTypeIndex != 1) {
                        if (uiTypeIndex != 2) {
                            if (uiTypeIndex != 3) {
                                if (uiTypeIndex != 4) {
                                    // An unrecognised UI type still gets the shared base-field
                                    // checks rather than an AcsUiType error.
                                    FieldErrorCollector result = buildBaseErrors(challengeRequestData);
                                    int i4 = step + 125;
                                    state = i4 % 128;
                                    if (i4 % 2 != 0) {
                                        throw null;
                                    }
                                    return result;
                                }
                                FieldErrorCollector result = buildChallengeUiErrors(challengeRequestData);
                                int cur2 = step;
                                int i4 = cur2 & 0x63;
                                int i5 = -(-(cur2 ^ 0x63 | i4));
                                int i6 = (i4 & i5) + (i5 | i4);
                                state = i6 % 128;
                                if (i6 % 2 != 0) {
                                    int i7 = 63 / 0;
                                }
                                return result;
                            }
                            // The result of buildOobErrors is returned unchanged; the counter
                            // update that follows does not touch it.
                            FieldErrorCollector result = buildOobErrors(challengeRequestData);
                            int cur2 = step;
                            int i4 = ((cur2 ^ 7 | cur2 & 7) << 1) - ~-(~cur2 & 7 | cur2 & ~7) - 1;
                            state = i4 % 128;
                            int i5 = i4 % 2;
                            return result;
                        }
                        FieldErrorCollector result = buildChallengeInfoErrors(challengeRequestData);
                        int i4 = state + 39;
                        step = i4 % 128;
                        if (i4 % 2 == 0) {
                            int i5 = 50 / 0;
                        }
                        return result;
                    }
                    FieldErrorCollector result = buildTextErrors(challengeRequestData);
                    int cur2 = state;
                    int i4 = cur2 | 0x17;
                    int i5 = (i4 << 1) - (~(cur2 & 0x17) & i4);
                    step = i5 % 128;
                    if (i5 % 2 == 0) {
                        throw null;
                    }
                    return result;
                }
                FieldErrorCollector result = buildHtmlErrors(challengeRequestData);
                int cur2 = state;
                int i4 = ((cur2 | 0x54) << 1) - (cur2 ^ 0x54);
                int i5 = ~i4 + (i4 << 1);
                step = i5 % 128;
                int i6 = i5 % 2;
                return result;
            }
            // Reached when the UI type fails the length test; the field name is recorded on the
            // same collector whose validity was just set to false.
            error.setErrorField("AcsUiType");
            int cur1 = step;
            int i2 = cur1 ^ 0x21;
            int i3 = -(-((cur1 & 0x21) << 1));
            int i4 = (i2 & i3) + (i3 | i2);
            state = i4 % 128;
            if (i4 % 2 != 0) {
                int i5 = 6 / 0;
            }
            return error;
        }
        // Indicator present but not "N": only the base fields are checked, whatever the UI type
        // holds.
        FieldErrorCollector result = buildBaseErrors(challengeRequestData);
        int cur1 = step;
        int i2 = (cur1 & 0x3b) + (cur1 | 0x3b);
        state = i2 % 128;
        if (i2 % 2 != 0) {
            throw null;
        }
        return result;
    }

    /**
     * Used for UI type "01". It adds SubmitAuthenticationLabel and ChallengeInfoText to the base
     * checks, both through hasText, in that order; unlike buildChallengeUiErrors it does not look
     * at ChallengeSelectInfo.
     */
    private static FieldErrorCollector buildTextErrors(ChallengeRequestData challengeRequestData) {
        int cur = state;
        int i = cur & 0x53;
        int i1 = i - ~-(-(cur ^ 0x53 | i)) - 1;
        step = i1 % 128;
        int i2 = i1 % 2;
        FieldErrorCollector error = buildBaseErrors(challengeRequestData);
        // The label is checked first, so when both fields are missing its error is recorded before
        // the info text's.
        if (!StringChecks.hasText(challengeRequestData.getSubmitAuthenticationLabel())) {
            int cur1 = step;
            int i3 = cur1 & ~0x11 | ~cur1 & 0x11;
            int i4 = -(-((cur1 & 0x11) << 1));
            int i5 = ((i3 | i4) << 1) - (i4 ^ i3);
            state = i5 % 128;
            int i6 = i5 % 2;
            error.setField(false, "SubmitAuthenticationLabel");
            int cur2 = state;
            int i7 = (cur2 ^ 0x25 | cur2 & 0x25) << 1;
            int i8 = -(~cur2 & 0x25 | cur2 & ~0x25);
            int i9 = (i7 & i8) + (i8 | i7);
            step = i9 % 128;
            int i10 = i9 % 2;
        }
        // The info text is checked regardless of the label result, allowing both to be reported
        // together.
        if (!StringChecks.hasText(challengeRequestData.getChallengeInfoText())) {
            int cur1 = state;
            int i3 = (cur1 & 0x15) + (cur1 | 0x15);
            step = i3 % 128;
            int i4 = i3 % 2;
            error.setField(false, "ChallengeInfoText");
            int cur2 = step;
            int i5 = (cur2 ^ 0x1f | cur2 & 0x1f) << 1;
            int i6 = -(~cur2 & 0x1f | cur2 & ~0x1f);
            int i7 = (i5 & i6) + (i6 | i5);
            state = i7 % 128;
            int i8 = i7 % 2;
        }
        int cur1 = state;
        int i3 = cur1 ^ 0x6d;
        int i4 = -(-((cur1 & 0x6d) << 1));
        int i5 = (i3 ^ i4) + ((i4 & i3) << 1);
        step = i5 % 128;
        if (i5 % 2 == 0) {
            throw null;
        }
        return error;
    }

    /**
     * Used for UI type "03". It checks the same three extra fields as buildChallengeUiErrors (info
     * text, submit label and a non-empty select list) on top of the base fields, with no branch on
     * the counters before the checks.
     */
    private static FieldErrorCollector buildChallengeInfoErrors(ChallengeRequestData challengeRequestData) {
        int cur = state;
        int i = cur & 0x65;
        int i1 = cur ^ 0x65 | i;
        int i2 = ((i | i1) << 1) - (i1 ^ i);
        step = i2 % 128;
        int i3 = i2 % 2;
        FieldErrorCollector error = buildBaseErrors(challengeRequestData);
        // hasText governs the info text here, the same rule the other builders apply to it.
        if (!StringChecks.hasText(challengeRequestData.getChallengeInfoText())) {
            int cur1 = step;
            int i4 = (cur1 & ~0x35 | ~cur1 & 0x35) + ((cur1 & 0x35) << 1);
            state = i4 % 128;
            int i5 = i4 % 2;
            error.setField(false, "ChallengeInfoText");
            int cur2 = step;
            int i6 = (cur2 & 0x18) + (cur2 | 0x18);
            int i7 = ~i6 + (i6 << 1);
            state = i7 % 128;
            int i8 = i7 % 2;
        }
        if (!StringChecks.hasText(challengeRequestData.getSubmitAuthenticationLabel())) {
            int cur1 = state;
            int i4 = (cur1 & 0x11) + (cur1 | 0x11);
            step = i4 % 128;
            int i5 = i4 % 2;
            error.setField(false, "SubmitAuthenticationLabel");
            int cur2 = step;
            int i6 = (cur2 ^ 0x2f) + ((cur2 & 0x2f) << 1);
            state = i6 % 128;
            int i7 = i6 % 2;
        }
        // An empty ChallengeSelectInfo list counts as missing; any element at all satisfies the
        // check.
        if (challengeRequestData.getChallengeSelectInfo().size() <= 0) {
            int cur1 = step;
            int i4 = ((cur1 | 0xf) << 1) - (cur1 ^ 0xf);
            state = i4 % 128;
            int i5 = i4 % 2;
            error.setField(false, "ChallengeSelectInfo");
            int cur2 = step;
            int i6 = cur2 & 0x6f;
            int i7 = (cur2 | 0x6f) & ~i6;
            int i8 = -(-(i6 << 1));
            int i9 = (i7 & i8) + (i7 | i8);
            state = i9 % 128;
            int i10 = i9 % 2;
        }
        int cur1 = state;
        int i4 = cur1 & 0x7b;
        int i5 = i4 - ~(cur1 ^ 0x7b | i4) - 1;
        step = i5 % 128;
        int i6 = i5 % 2;
        return error;
    }

    /**
     * Used for UI type "05". It is the only builder that reports its extra field through setValid
     * and setErrorField rather than setField, and it records the name as "AcsHTML".
     */
    private static FieldErrorCollector buildHtmlErrors(ChallengeRequestData challengeRequestData) {
        int cur = step;
        int i = (cur | 0x6b) << 1;
        int i1 = -(cur ^ 0x6b);
        int i2 = (i ^ i1) + ((i1 & i) << 1);
        state = i2 % 128;
        if (i2 % 2 != 0) {
            buildBaseErrors(challengeRequestData);
            StringChecks.isPresent(challengeRequestData.getAcsHtml());
            throw null;
        }
        FieldErrorCollector error = buildBaseErrors(challengeRequestData);
        // A missing HTML body sets the whole collector invalid, on top of any base-field errors
        // already recorded.
        if (!StringChecks.isPresent(challengeRequestData.getAcsHtml())) {
            int cur1 = step;
            int i3 = (cur1 ^ 0x3a) + ((cur1 & 0x3a) << 1) - 1;
            state = i3 % 128;
            int i4 = i3 % 2;
            error.setValid(false);
            error.setErrorField("AcsHTML");
        }
        int cur1 = state;
        int i3 = cur1 & 5;
        int i4 = i3 - ~(cur1 ^ 5 | i3) - 1;
        step = i4 % 128;
        if (i4 % 2 == 0) {
            throw null;
        }
        return error;
    }

    /**
     * Package-private constructor; every member is static, so an instance holds no state of its
     * own.
     */
    RequiredFieldChecker() {}
}
