/*
 * Immutable value holding subscription information, a license, a product list and two flags, with
 * field-by-field equals, hashCode and toString. copy builds a new instance from given values, and
 * copy$default uses a bitmask to keep chosen fields from an existing instance. Getters exist for
 * information, license and products, while the two flags can be observed only through equals,
 * hashCode and toString.
 */
package io.leaf.core.subscription.model;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Subscription {
    @NotNull
    private final Information information;
    @NotNull
    private final License license;
    private final boolean shouldShowRestore;
    @NotNull
    private final List<Product> products;
    private final boolean existPromotionProducts;

    /**
     * The products list is stored by reference, so later changes to the caller's list show through
     * this object.
     */
    public Subscription(@NotNull Information information, @NotNull License license, boolean shouldShowRestore, @NotNull List<Product> products, boolean existPromotionProducts) {
        Intrinsics.checkNotNullParameter(information, "information");
        Intrinsics.checkNotNullParameter(license, "license");
        Intrinsics.checkNotNullParameter(products, "products");
        this.information = information;
        this.license = license;
        this.shouldShowRestore = shouldShowRestore;
        this.products = products;
        this.existPromotionProducts = existPromotionProducts;
    }

    /**
     * Each set mask bit makes that parameter take the existing instance's value instead of the
     * passed one: 1 information, 2 license, 4 shouldShowRestore, 8 products and 16
     * existPromotionProducts. For example, mask 27 (1+2+8+16) keeps everything except
     * shouldShowRestore, which comes from the argument.
     */
    public static Subscription copy$default(Subscription subscription, Information information, License license, boolean shouldShowRestore, List<Product> products, boolean existPromotionProducts, int mask, Object handler) {
        if ((mask & 1) != 0) {
            information = subscription.information;
        }
        if ((mask & 2) != 0) {
            license = subscription.license;
        }
        if ((mask & 4) != 0) {
            shouldShowRestore = subscription.shouldShowRestore;
        }
        if ((mask & 8) != 0) {
            products = subscription.products;
        }
        if ((mask & 16) != 0) {
            existPromotionProducts = subscription.existPromotionProducts;
        }
        return subscription.copy(information, license, shouldShowRestore, products, existPromotionProducts);
    }

    @NotNull
    public final Subscription copy(@NotNull Information information, @NotNull License license, boolean shouldShowRestore, @NotNull List<Product> products, boolean existPromotionProducts) {
        Intrinsics.checkNotNullParameter(information, "information");
        Intrinsics.checkNotNullParameter(license, "license");
        Intrinsics.checkNotNullParameter(products, "products");
        // Repeats the null checks of the constructor, so copying with a null information, license
        // or products fails the same way as construction.
        return new Subscription(information, license, shouldShowRestore, products, existPromotionProducts);
    }

    @NotNull
    public final Information getInformation() {
        return this.information;
    }

    @NotNull
    public final License getLicense() {
        return this.license;
    }

    @NotNull
    public final List<Product> getProducts() {
        return this.products;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        // An identical reference is equal at once. Otherwise the other object must be a
        // Subscription whose five fields all match, with references compared through areEqual and
        // booleans with ==.
        if (this != o) {
            if (o instanceof Subscription) {
                Subscription subscription = (Subscription) o;
                if (Intrinsics.areEqual(this.information, subscription.information) && Intrinsics.areEqual(this.license, subscription.license) && this.shouldShowRestore == subscription.shouldShowRestore && Intrinsics.areEqual(this.products, subscription.products) && this.existPromotionProducts == subscription.existPromotionProducts) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Information information = this.information;
        int productsHash = 0;
        // Folds the fields in declaration order with multiplier 31, counting booleans as 1 or 0,
        // so objects that are equal under equals hash alike. With hashes 2 and 3 for information
        // and license, restore true, products hash 5 and promotion false: 62, then 2015, then
        // 62496, then 1937531, and adding 0 gives 1937531. Larger values wrap around silently in
        // int arithmetic.
        int informationHash = (information != null ? information.hashCode() : 0) * 31;
        License license = this.license;
        int licenseHash = (informationHash + (license != null ? license.hashCode() : 0)) * 31;
        boolean restore = this.shouldShowRestore;
        int restoreHash = restore ? 1 : 0;
        int withRestore = (licenseHash + restoreHash) * 31;
        List<Product> list = this.products;
        if (list != null) {
            productsHash = list.hashCode();
        }
        int withProducts = (withRestore + productsHash) * 31;
        boolean promotion = this.existPromotionProducts;
        return withProducts + (promotion ? 1 : 0);
    }

    @NotNull
    @Override
    public String toString() {
        return "Subscription(information=" + this.information + ", license=" + this.license + ", shouldShowRestore=" + this.shouldShowRestore + ", products=" + this.products + ", existPromotionProducts=" + this.existPromotionProducts + ")";
    }
}
