/*
 * Navigator builder marked with the navigator name "navigation"; build wraps the builder itself in
 * a ComposeDestination, which exposes four transition providers through read-only getters.
 */
package navigation.compose;

import navigation.Navigator;
import navigation.NavDestination;
import navigation.NavigatorBuilder;
import navigation.NavigatorProvider;

import functions.TransitionProvider;

@Navigator.Name("navigation")
public final class NavGraphBuilder extends NavigatorBuilder {

    public NavGraphBuilder(NavigatorProvider navigatorProvider) {
        super(navigatorProvider);
    }

    @Override
    public NavDestination build() {
        return new ComposeDestination(this);
    }

    /**
     * Holds the enter, exit, pop-enter and pop-exit transition providers for this destination,
     * readable only through the getters below.
     */
    public static final class ComposeDestination extends NavDestination {
        private TransitionProvider enterTransition;
        private TransitionProvider exitTransition;
        private TransitionProvider popEnterTransition;
        private TransitionProvider popExitTransition;

        public ComposeDestination(Navigator navigator) {
            super(navigator);
        }

        public final TransitionProvider getEnterTransition() {
            return this.enterTransition;
        }

        public final TransitionProvider getExitTransition() {
            return this.exitTransition;
        }

        public final TransitionProvider getPopEnterTransition() {
            return this.popEnterTransition;
        }

        public final TransitionProvider getPopExitTransition() {
            return this.popExitTransition;
        }
    }
}
