/*
 * Collects input and byte-array output pairs under one uid, kept in two parallel lists so that
 * index i of each list comes from the same addResult call. merge appends another result's pairs
 * and returns this, so a fresh instance merged with a cached one yields a separate copy of its
 * lists. The array getters return null, not an empty array, when nothing has been added.
 */
package com.drateria.sdk.model.domain;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class BiometricsResult<InputType> {

    private String uid;
    private List<InputType> inputs = new ArrayList<InputType>();
    private List<byte[]> outputs = new ArrayList<byte[]>();

    public BiometricsResult(String uid) {
        this.uid = uid;
    }

    public String getUID() {
        return this.uid;
    }

    public int size() {
        return outputs.size();
    }

    public void addResult(InputType input, byte[] output) {
        inputs.add(input);
        outputs.add(output);
    }

    public void clearResults() {
        inputs.clear();
        outputs.clear();
    }

    public InputType[] getInputs() {
        InputType[] inputResult = null;
        if(inputs.size() != 0){
            // The array's component type is the runtime class of the first input, so every other
            // input must be an instance of that class for toArray to store it, and a null first
            // input throws.
            inputResult = (InputType[]) Array.newInstance(inputs.get(0).getClass(), inputs.size());
            inputs.toArray(inputResult);
        }
        return inputResult;
    }

    public byte[][] getOutputs() {
        byte[][] outputs = null;
        if(this.outputs.size() != 0) {
            outputs = new byte[this.outputs.size()][];
            this.outputs.toArray(outputs);
        }
        return outputs;
    }

    public byte[] getOutput(int n) {
        // A negative n counts from the end: with three outputs, -1 becomes 2 and returns the last
        // one, while -4 becomes -1 and yields null.
        if (n < 0) { n += outputs.size(); } // allow for python index notation
        byte[] out = null;
        if ( (n < outputs.size()) && (n >= 0) ) {
            out = outputs.get(n);
        }
        return out;
    }

    public BiometricsResult<InputType> merge(BiometricsResult<InputType> anotherResult) {
        inputs.addAll(anotherResult.inputs);
        outputs.addAll(anotherResult.outputs);
        return this;
    }

    public int count() {
        return outputs.size();
    }

    public BiometricsResult<InputType> clear() {
        inputs.clear();
        outputs.clear();
        return this;
    }
}
