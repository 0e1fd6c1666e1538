package com.drateria.sdk.model.biometrics.engine.processing.handling.impl;

import com.drateria.sdk.model.biometrics.engine.processing.handling.BiometricOutcome;
import com.drateria.sdk.model.biometrics.engine.processing.handling.IBiometricResultHandler;
import com.drateria.sdk.model.domain.BiometricsResult;

import java.util.ArrayList;
import java.util.List;

/**
 * ChainedHandler is a compound handler implementation aka a "pipeline of custom handler implementations"
 * This implementaion queues other handler implementations and delegates to them the execution for each result handling
 */
public class ChainedHandler<InputType, TemplateType> implements IBiometricResultHandler<InputType> {

    private List<IBiometricResultHandler<InputType>> mHandlersList = new ArrayList<>();

    public ChainedHandler<InputType, TemplateType> addSuccessor(IBiometricResultHandler<InputType> successorHandler) {

        mHandlersList.add(successorHandler);
        return this;
    }

    @Override
    public BiometricOutcome handleResult(BiometricsResult<InputType> biometricDigestResult) {

        BiometricOutcome result;
        // Handlers run in insertion order, and the first failed outcome is returned unchanged, so
        // later handlers never run. An empty chain succeeds. Exceptions from a handler are not
        // caught here.
        for (IBiometricResultHandler<InputType> handler : mHandlersList) {
            result = handler.handleResult(biometricDigestResult);
            if (!result.getSuccess()) {
                return result;
            }
        }
        return new BiometricOutcome(true, BiometricOutcome.SUCCESS, "");
    }
}
