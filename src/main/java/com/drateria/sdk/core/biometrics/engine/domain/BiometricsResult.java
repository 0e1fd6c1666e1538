/*
 * Collects input/output pairs for one UID in two parallel lists. addResult, popResult,
 * clearResults and merge change both lists together, so position i matches across them.
 */
package com.drateria.sdk.core.biometrics.engine.domain;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class BiometricsResult<InputType> {

	private List<InputType> inputs = new ArrayList<InputType>();
	private List<byte[]> outputs = new ArrayList<byte[]>();
	private String uid;

	public BiometricsResult(String uid) {
		this.uid = uid;
	}

	public String getUID() {
		return uid;
	}

	public int size() {
		return outputs.size();
	}

	public void addResult(InputType input, byte[] output) {
		inputs.add(input);
		outputs.add(output);
	}

	/**
	 * Removes the newest pair; on an empty result, ArrayList.remove(-1) throws
	 * IndexOutOfBoundsException.
	 */
	public void popResult() {
		inputs.remove(inputs.size() - 1);
		outputs.remove(outputs.size() - 1);
	}

	public void clearResults() {
		inputs.clear();
		outputs.clear();
	}

	/**
	 * Negative indexes count from the end: with 3 outputs, -1 becomes 2 and -4 becomes -1, which
	 * returns null like any other out-of-range index.
	 */
	public byte[] getOutput(int index) {
		if (index < 0) {
			index = outputs.size() + index;
		}

		return index < outputs.size() && index >= 0 ? outputs.get(index) : null;
	}

	public InputType getInput(int index) {
		if (index < 0) {
			index = outputs.size() + index;
		}
		return index < inputs.size() && index >= 0 ? inputs.get(index) : null;
	}

	/**
	 * The array's element type comes from the first input's runtime class. An empty result returns
	 * null, not an empty array.
	 */
	@SuppressWarnings("unchecked")
	public InputType[] getInputs() {
		InputType[] inputTypeArray = null;
		if (inputs.size() != 0) {
			inputTypeArray = (InputType[]) Array.newInstance(inputs.get(0).getClass(), inputs.size());
			inputs.toArray(inputTypeArray);
		}
		return inputTypeArray;
	}

	public byte[][] getOutputs() {
		byte[][] outputsnew = null;
		if (outputs.size() != 0) {
			outputsnew = new byte[outputs.size()][];
			outputs.toArray(outputsnew);
		}
		return outputsnew;
	}

	public BiometricsResult<InputType> merge(BiometricsResult<InputType> results) {
		inputs.addAll(results.inputs);
		outputs.addAll(results.outputs);
		return this;
	}

	public int count() {
		return outputs.size();
	}
}
