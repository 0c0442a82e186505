package gov.velvetro.xpath2ldap;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

/**
 * Turns lpath strings into LDAP filters and attribute lists per objectclass, and runs the queries
 * through XMLAdapter into one DSML document. It also records the ancestor objectclasses of each
 * structural class.
 */
public class LPathSearch {
    XMLAdapter xmler;

    public LPathSearch (XMLAdapter xmler) {
        this.xmler = xmler;
    }

    public Pair<Document,LinkedHashMap<String,Stack<String>>> search (List<String> lPaths) {
        return search(lPaths, null);
    }

    public Pair<Document,LinkedHashMap<String,Stack<String>>> search (List<String> lPaths, Document orig) {
        // lPaths are collected and adjusted so as to create and ldap search which searches for 
        // classes and attributes. The document returned is the master dom which will have elements from
        // all lpaths iteratively added to the list. The document may be non-null to start with if
        // this is a recursive operation. information about class level ancestorship is also returned in a map.

        // Find the types of objects and extract relevant attributes from the set of lPaths.
        // use the glue document to make sure that the list of attributes and filters is 
        // constrained to allowed values.

        // eliminate duplicates first
        LinkedHashSet<String> lPathsSet = new LinkedHashSet<String>();
        // Duplicate lpaths are dropped while the first-seen order is kept.
        lPathsSet.addAll(lPaths);
        // map from object classes to filters and attributes for those classes;
        // several filter/attribute pairs may exist for the same object class.
        LinkedHashMap<String,LinkedHashSet<Pair<LinkedHashSet<String>,LinkedHashSet<String>>>> xpathMap = new LinkedHashMap<String,LinkedHashSet<Pair<LinkedHashSet<String>,LinkedHashSet<String>>>>();
        // create a map which holds ancestor information
        LinkedHashMap<String,Stack<String>> ancestors = new LinkedHashMap<String,Stack<String>>();
        for (String lPath: lPathsSet) {
            String[] tokens = null;
            LinkedHashSet<String> filters = new LinkedHashSet<String>();
            LinkedHashSet<String> attributes = new LinkedHashSet<String>();
            int counter = 0;
            System.err.println("SEARCH "+lPath);
            // An lpath is either one slash-separated path, or "and"/"or" followed by
            // space-separated paths. A last step starting with "@" names an attribute, optionally
            // with a comparison.
            String[] terms = lPath.split(" ");
            String op = null;
            if ("and".equals(terms[0])) {
                op = "&";
            } else if ("or".equals(terms[0])) {
                op = "|";
            }
            if(op != null) {
                for (int i=1; i<terms.length; i++) {
                    String expression = terms[i];
                    tokens = expression.split("/");
                    // The walk below uses tokens and counter from the last term only, while every
                    // term adds filters and attributes.
                    counter = tokens.length - 1;
                    expression = tokens[counter];
                    if (expression.startsWith("@")) {
                        expression = expression.substring(1, expression.length());
                        // Order matters: '>', '<' and '!' are tested before '=', so "@cpu>=4"
                        // gives attribute "cpu" and keeps the whole "cpu>=4" as the filter.
                        // LDAP has no >, < or !=: "a>1" is sent as "!(a<=1)", "a<1" as
                        // "!(a>=1)" and "a!=1" as "!(a=1)".
                        if (expression.indexOf('>') != -1) {
                            filters.add(expression.contains(">=") ? expression : "!(" + expression.replaceFirst(">", "<=") + ")");
                            attributes.add(expression.substring(0,expression.indexOf('>')));
                        } else if (expression.indexOf('<') != -1) {
                            filters.add(expression.contains("<=") ? expression : "!(" + expression.replaceFirst("<", ">=") + ")");
                            attributes.add(expression.substring(0,expression.indexOf('<')));
                        } else if (expression.indexOf('!') != -1) {
                            filters.add("!(" + expression.replaceFirst("!=", "=") + ")");
                            attributes.add(expression.substring(0,expression.indexOf('!')));
                        } else if (expression.indexOf('=') != -1) {
                            filters.add(expression);
                            attributes.add(expression.substring(0,expression.indexOf('=')));
                        } else {
                            attributes.add(expression);
                        }
                    } else {
                        // a plain objectclass step gets no filter; the step itself is
                        // included in the walk below
                        attributes.add("objectclass");
                        counter = tokens.length;
                    }
                }
            } else {
                tokens = lPath.split("/");
                counter = tokens.length - 1;
                String expression = tokens[counter];
                if (expression.startsWith("@")) {
                    expression = expression.substring(1, expression.length());
                    if (expression.indexOf('>') != -1) {
                        filters.add(expression.contains(">=") ? expression : "!(" + expression.replaceFirst(">", "<=") + ")");
                        attributes.add(expression.substring(0,expression.indexOf('>')));
                    } else if (expression.indexOf('<') != -1) {
                        filters.add(expression.contains("<=") ? expression : "!(" + expression.replaceFirst("<", ">=") + ")");
                        attributes.add(expression.substring(0,expression.indexOf('<')));
                    } else if (expression.indexOf('!') != -1) {
                        filters.add("!(" + expression.replaceFirst("!=", "=") + ")");
                        attributes.add(expression.substring(0,expression.indexOf('!')));
                    } else if (expression.indexOf('=') != -1) {
                        filters.add(expression);
                        attributes.add(expression.substring(0,expression.indexOf('=')));
                    } else {
                        attributes.add(expression);
                    }
                } else {
                    // a plain objectclass step gets no filter; the step itself is
                    // included in the walk below
                    attributes.add("objectclass");
                    counter = tokens.length;
                }
            }
            boolean createdLDAPFilter = false;
            Stack<String> objectParents = new Stack<String>();
            boolean auxiliaryDetected = false;
            // Walks the steps right to left. The first objectclass met takes the combined filter,
            // and later structural classes are pushed onto objectParents, nearest first. If the
            // filtered class is auxiliary, the next structural class takes that stack as its
            // ancestors instead.
            while (counter-- > 0) {
                String value = tokens[counter];
                boolean auxiliary = xmler.isAuxiliaryObjectclass(value);
                boolean structural = xmler.isStructuralObjectclass(value);
                if (auxiliary || structural) {
                    if (createdLDAPFilter) {
                        if (structural) {
                            if (auxiliaryDetected) {
                                // associate the current objectParents stack
                                // with the structural objectclass
                                ancestors.put(value, objectParents);
                                auxiliaryDetected = false;
                            } else {
                                // just add primary objectclasses sequentialy
                                objectParents.add(value);
                            }
                        }
                    } else {
                        String finalFilter = null;
                        // put together all filters into one string in the
                        // format which ldap expects ldap filters which must be
                        // from lipaths like in this case will be in the format
                        // (&(filter_name1=filter_specification1)(filter_name2=filter_specification2))
                        if (filters.size() == 1) {
                            // Single quotes are stripped. Several filters only arise from an
                            // and/or list, so op is set then: "a>=1" and "b=2" under "and" give
                            // "(&(a>=1)(b=2))". With no filters, finalFilter stays null and is
                            // stored as such; the query builder skips nulls.
                            finalFilter = "("+(filters.iterator().next()).replaceAll("'","")+")";
                        } else if (filters.size() > 1) {
                            finalFilter = "("+op;
                            for (String filter: filters) {
                                finalFilter = finalFilter + "("+filter.replaceAll("'","")+")";
                            }
                            finalFilter = finalFilter + ")";
                        }
                        filters = new LinkedHashSet<String>();
                        filters.add(finalFilter);
                        // objectclass is always requested so each result entry can be placed by
                        // its class.
                        attributes.add("objectclass");

                  // <<<<<<<< Allow multiple filters on same objectclass
                  if (xpathMap.containsKey(value)) {
                    LinkedHashSet<Pair<LinkedHashSet<String>,LinkedHashSet<String>>> pairSet = xpathMap.get(value);
                    Iterator it = pairSet.iterator();
                    Pair newPair = new Pair<LinkedHashSet<String>,LinkedHashSet<String>>(filters, attributes);
                    int newPairHashcode = newPair.hashCode();
                    boolean duplicate = false;
                    while (it.hasNext()) {
                      Object previousObj = it.next();
                      if (previousObj != null) {
                        int hash = previousObj.hashCode();
                        if (hash == newPairHashcode && previousObj.equals(newPair)) {
                          duplicate = true;
                          break;
                        }
                      }
                    }
                    if (!duplicate) {
                      pairSet.add(newPair);
                    }
                  } else {
                    LinkedHashSet<Pair<LinkedHashSet<String>,LinkedHashSet<String>>> pairSet = new LinkedHashSet<Pair<LinkedHashSet<String>,LinkedHashSet<String>>>();
                    pairSet.add(new Pair<LinkedHashSet<String>,LinkedHashSet<String>>(filters, attributes));
                    xpathMap.put(value,pairSet);
                  }
                  // >>>>>>>>

                        createdLDAPFilter = true;
                        if (auxiliary) {
                            auxiliaryDetected = true;
                        } else {
                            // keep the path that shows more required ancestor nodes.
                            Stack<String> currentAncestors = ancestors.get(value);
                            // Keeps the longer ancestor stack when a class is reached by several
                            // paths. The stored stack is shared and keeps growing as the walk
                            // continues.
                            if (currentAncestors == null || objectParents.size() > currentAncestors.size()) {
                                ancestors.put(value, objectParents);
                            }
                        }
                    }
                }
            }
        }

        Document newDoc = search(xpathMap, orig);
        return new Pair<Document,LinkedHashMap<String,Stack<String>>>(newDoc, ancestors);
    }

    public Document search(LinkedHashMap<String, LinkedHashSet<Pair<LinkedHashSet<String>,LinkedHashSet<String>>>> xpathMap) {
        return search(xpathMap, null);
    }

    // construct ldap search requests from the xpath map
    public Document search(LinkedHashMap<String, LinkedHashSet<Pair<LinkedHashSet<String>,LinkedHashSet<String>>>> xpathMap, Document doc) {
        // Runs one query per filter/attribute pair, passing doc along so all results collect in
        // one document.
        Set objectclasses = xpathMap.entrySet();
        Iterator ocIt = objectclasses.iterator();
        while (ocIt.hasNext()) {
            Map.Entry oc = (Map.Entry) ocIt.next();
            String objectclassName = (String)oc.getKey();

            LinkedHashSet<Pair<LinkedHashSet<String>,LinkedHashSet<String>>> filtAttrSet = (LinkedHashSet<Pair<LinkedHashSet<String>,LinkedHashSet<String>>>)oc.getValue();
            Iterator filtAttrIt = filtAttrSet.iterator();
            while (filtAttrIt.hasNext()) {
              Pair<LinkedHashSet<String>,LinkedHashSet<String>> filtAttrs = (Pair<LinkedHashSet<String>,LinkedHashSet<String>>)filtAttrIt.next();
              LinkedHashSet<String> filters = filtAttrs.getFirst();

              String finalFilter = new String();
              Iterator filtersIt = filters.iterator();
              while (filtersIt.hasNext()) {
                  String f = (String)filtersIt.next();
                  if (f != null) {
                      finalFilter = finalFilter + f;
                  }
              }

              // No filter gives "objectclass=X" without parentheses. Otherwise the class test is
              // ANDed in: "(&(objectclass=X)(a>1))".
              if ("".equals(finalFilter)) {
                  finalFilter = "objectclass="+objectclassName;
              } else {
                  finalFilter = "(&(objectclass="+objectclassName+")"+finalFilter+")";
              }
              LinkedHashSet<String> attributes = filtAttrs.getSecond();
              String[] attrAsArray = attributes.toArray(new String[0]);

              System.err.print(finalFilter+" ");
              for (int k=0; k<attrAsArray.length; k++) {
                  System.err.print(attrAsArray[k]+" ");
              }
              System.err.print("\n");
              doc = xmler.constructXML(finalFilter, attrAsArray, doc);
            }
        }
        return doc;
    }

    /**
     * Splits a parenthesised filter into groups and merges groups that share the text before "@".
     * "(x(a@b)(a@c))" gives inner groups "(a@b)" and "(a@c)" with shared key "(a" and leading text
     * "x". These are combined into "x (a@b) (a@c)".
     */
    public void combineCommonAncestors(String filter) {
        // assemble common ancestors
        // the input is put into a format like:
        //   /query(/and(/is_alliance<1
        //               /is_alliance>4))
        // the following code may be used to further parse the outer parentheses into:
        //   /query(/and, /is_alliance<1, /is_alliance>4)
        // the elements at the correct level would then just need to be joined with the 
        // string and any duplicates removed as may occur from detecting parentheses 
        // occurring inside a quote.
        Pattern outerGroupP = Pattern.compile("\\(([^()]*\\([^()]*\\))+[^()]*\\)");
        Pattern innerGroupP = Pattern.compile("([^()]*)(\\([^()]*\\))");
        Matcher outerMatcher = outerGroupP.matcher(filter);
        LinkedHashSet<String> finalFilters = new LinkedHashSet<String>();
        while (outerMatcher.find()) {
            // pull out the matching inner parenthesis-delimited groups
            String outerString = outerMatcher.group(0);
            Matcher innerMatcher = innerGroupP.matcher(outerString);
            LinkedHashSet<String> commonAttrs = new LinkedHashSet<String>();
            LinkedHashSet<String> objs = new LinkedHashSet<String>();
            LinkedHashMap<String,LinkedHashSet<String>> commonAncestorsMap = new LinkedHashMap<String,LinkedHashSet<String>>();
            while (innerMatcher.find()) {
                String filtersGroup = innerMatcher.group(1);
                if (!"".equals(filtersGroup)) {
                    commonAttrs.add(filtersGroup);
                }
                String innerFilter = innerMatcher.group(2);
                if (!"".equals(innerFilter)) {
                    int pIndex = innerFilter.indexOf("@");
                    if (pIndex >= 0) {
                        String obj = innerFilter.substring(0, pIndex);
                        if (commonAncestorsMap.containsKey(obj)) {
                            LinkedHashSet<String> currentAttrs = commonAncestorsMap.get(obj);
                            currentAttrs.add(innerFilter);
                        } else {
                            commonAncestorsMap.put(obj, new LinkedHashSet<String>(Arrays.asList(innerFilter)));
                        }
                        objs.add(innerFilter);
                    }
                }
            }
            // if all arguments contain the same filter then only one filter is returned 
            // in the string constructed below, joined under the one leading text.
            if (commonAttrs.size() == 1 && commonAncestorsMap.size() < objs.size()) {
                objs = new LinkedHashSet<String>();
                Set<Map.Entry<String,LinkedHashSet<String>>> ancestorSet = commonAncestorsMap.entrySet();
                for (Map.Entry<String,LinkedHashSet<String>> ancestor : ancestorSet) {
                    LinkedHashSet<String> attrsForAncestor = ancestor.getValue();
                    if (attrsForAncestor.size() == 1) {
                        objs.add(attrsForAncestor.iterator().next());
                    } else {
                        String names = commonAttrs.iterator().next().trim();
                        for (String name : attrsForAncestor) {
                            names = names + " " + name;
                        }
                        objs.add(names);
                    }
                }
            }
            finalFilters.addAll(objs);
            // Removes every literal copy of the matched group. outerMatcher still scans the
            // original string, while the pass below reads the stripped copy.
            filter = Pattern.compile(Pattern.quote(outerString)).matcher(filter).replaceAll("");
        }

        Matcher innerMatcher = innerGroupP.matcher(filter);
        while (innerMatcher.find()) {
            String remaining = innerMatcher.group(2);
            if (!"".equals(remaining)) {
                finalFilters.add(remaining);
            }
        }
    }
}
