/*
 * Adds a composable destination to a NavigationHost: a builder is created from the host's
 * ComposeNavigator and the content, given the route, each named argument, each deep link and four
 * transition providers, and then handed to the host. The $default variant fills in omitted
 * parameters from a bitmask before calling the full version, with empty argument and deep-link
 * lists, null enter and exit transitions, and pop transitions copied from the resolved enter and
 * exit.
 */
package navigation.compose;

import navigation.NamedNavArgument;
import navigation.NavDeepLink;
import navigation.NavigationHost;

import java.util.Iterator;
import java.util.List;

import collections.CollectionsUtil;
import functions.ComposeContent;
import functions.TransitionProvider;

public abstract class ComposeDestinationKt {
    public static final void addComposeDestination(NavigationHost navigationHost, String route, List arguments, List deepLinks, TransitionProvider enterTransition, TransitionProvider exitTransition, TransitionProvider popEnterTransition, TransitionProvider popExitTransition, final ComposeContent content) {
        ComposeNavigator.Builder builder = new ComposeNavigator.Builder((ComposeNavigator) navigationHost.getProvider().getNavigator(ComposeNavigator.class), content);
        builder.setRoute(route);
        Iterator it = arguments.iterator();
        while (it.hasNext()) {
            NamedNavArgument namedNavArgument = (NamedNavArgument) it.next();
            builder.addArgument(namedNavArgument.getName(), namedNavArgument.getArgument());
        }
        Iterator deepLinkIterator = deepLinks.iterator();
        while (deepLinkIterator.hasNext()) {
            builder.addDeepLink((NavDeepLink) deepLinkIterator.next());
        }
        builder.setEnterTransition(enterTransition);
        builder.setExitTransition(exitTransition);
        builder.setPopEnterTransition(popEnterTransition);
        builder.setPopExitTransition(popExitTransition);
        navigationHost.addDestination(builder);
    }

    public static void addComposeDestination$default(NavigationHost navigationHost, String route, List arguments, List deepLinks, TransitionProvider enterTransition, TransitionProvider exitTransition, TransitionProvider popEnterTransition, TransitionProvider popExitTransition, ComposeContent content, int mask, Object marker) {
        // Bits 2, 4, 8, 16, 32 and 64 default arguments, deep links, enter, exit, pop-enter and
        // pop-exit. Pop defaults copy the already resolved enter and exit: mask 40 makes enter and
        // pop-enter both null, while mask 32 alone makes pop-enter the passed enter. Route,
        // content and marker are passed through or ignored.
        List argumentList = (mask & 2) != 0 ? CollectionsUtil.emptyList() : arguments;
        List deepLinkList = (mask & 4) != 0 ? CollectionsUtil.emptyList() : deepLinks;
        TransitionProvider enter = enterTransition;
        if ((mask & 8) != 0) {
            enter = null;
        }
        TransitionProvider exit = exitTransition;
        if ((mask & 16) != 0) {
            exit = null;
        }
        TransitionProvider popEnter = (mask & 32) != 0 ? enter : popEnterTransition;
        TransitionProvider popExit = (mask & 64) != 0 ? exit : popExitTransition;
        addComposeDestination(navigationHost, route, argumentList, deepLinkList, enter, exit, popEnter, popExit, content);
    }
}
