/*
 * Holds two final values and compares, hashes and prints them by content, with null members
 * allowed.
 */
package com.zendelix.sdk.utils;

import java.util.Objects;

/**
 * An immutable pair of two values.
 */
public class Pair<A, B>
{
	public final A first;
	public final B second;

	public Pair(A first, B second)
	{
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object o)
	{
		// Type arguments are not checked, so a Pair of "a" and 1 equals any other Pair holding "a"
		// and 1.
		return o instanceof Pair && Objects.equals(first, ((Pair<?, ?>) o).first) && Objects.equals(second, ((Pair<?, ?>) o).second);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(first, second);
	}

	@Override
	public String toString()
	{
		return "Pair{" + first + ", " + second + "}";
	}
}
