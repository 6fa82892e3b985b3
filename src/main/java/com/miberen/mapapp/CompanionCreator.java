/*
 * Function object that builds a FeatureStore from a Context through its marker constructor;
 * FeatureStore's companion passes INSTANCE to SingletonHolder, which calls invoke only while it
 * holds no store yet.
 */
package com.miberen.mapapp;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

final class CompanionCreator extends Lambda<FeatureStore> implements Function1<Context, FeatureStore> {
	public static final CompanionCreator INSTANCE = new CompanionCreator();

	CompanionCreator() {
		super(1);
	}

	/**
	 * getOwner, getName and getSignature together describe the target as FeatureStore's
	 * constructor taking one Context, for Kotlin reflection.
	 */
	public final KDeclarationContainer getOwner() {
		return Reflection.getOrCreateKotlinClass(FeatureStore.class);
	}

	@Override
	public final FeatureStore invoke(Context p1) {
		Intrinsics.checkParameterIsNotNull(p1, "p1");
		return new FeatureStore(p1, (DefaultConstructorMarker) null);
	}

	public final String getName() {
		return "<init>";
	}

	public final String getSignature() {
		return "<init>(Landroid/content/Context;)V";
	}
}
