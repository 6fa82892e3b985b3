package com.miberen.mapapp;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

/**
 * Factory handed to SingletonHolder. Its invoke builds the FeatureStore and runs at most once,
 * because the holder drops the creator after the first call.
 */
final class CompanionCreator extends FunctionReference implements Function1<Context, FeatureStore> {
	public static final CompanionCreator INSTANCE = new CompanionCreator();

	CompanionCreator() {
		super(1);
	}

	@Override
	public final KDeclarationContainer getOwner() {
		return Reflection.getOrCreateKotlinClass(FeatureStore.class);
	}

	@Override
	public final FeatureStore invoke(Context p1) {
		Intrinsics.checkParameterIsNotNull(p1, "p1");
		return new FeatureStore(p1, (DefaultConstructorMarker) null);
	}

	@Override
	public final String getName() {
		return "<init>";
	}

	@Override
	public final String getSignature() {
		return "<init>(Landroid/content/Context;)V";
	}
}
